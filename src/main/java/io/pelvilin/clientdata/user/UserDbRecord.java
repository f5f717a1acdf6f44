package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Optional;
import org.whispersystems.signalservice.api.push.ServiceId;

/** A user row; names and about come from the decrypted profile. */
public record UserDbRecord(UserKey key, RecipientKey recipientKey, ServiceId.ACI aci, ServiceId.PNI pni, String e164,
        byte[] profileKey, String profileGivenName, String profileFamilyName, String about, String aboutEmoji,
        SealedSenderMode sealedSenderMode, boolean hidden) {

    /**
     * For paths that need an ACI. A user known only by PNI throws here.
     */
    public ServiceId.ACI requireAci() {
        if (aci == null) {
            throw new IllegalStateException("User " + key + " has no ACI");
        }
        return aci;
    }

    /** The ACI, else the PNI. */
    public Optional<ServiceId> getServiceId() {
        // Empty only when both ids are null.
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
