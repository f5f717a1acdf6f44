package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.SealedSenderMode;
import io.pelvilin.clientdata.user.UserKey;

import java.util.Optional;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * A user as the client sees it. name is the best known display name; avatarPath is null when no
 * avatar is stored.
 */
public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.ACI aci, ServiceId.PNI pni, String e164,
        String name, String about, byte[] profileKey, SealedSenderMode sealedSenderMode, String avatarPath) {

    /**
     * The ACI, else the PNI.
     */
    public Optional<ServiceId> getServiceId() {
        // Empty only when both ids are null. When both are set the ACI wins, so the PNI is
        // returned only for a user without an ACI.
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
