// Stand-in for the service library's contact record of the storage service.
package org.whispersystems.signalservice.api.storage;

import java.util.Optional;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.storage.protos.ContactRecord;

public record SignalContactRecord(StorageId getId, ContactRecord getProto) {

    public Optional<ServiceId.ACI> getAci() {
        return Optional.ofNullable(ServiceId.ACI.parseOrNull(getProto.getAci()));
    }

    public Optional<String> getNumber() {
        return getProto.hasE164() ? Optional.of(getProto.getE164()) : Optional.empty();
    }

    public boolean isHidden() {
        return getProto.getHidden();
    }

    public long getMuteUntil() {
        return getProto.getMuteUntil();
    }

    public long getUnregisteredTimestamp() {
        return getProto.getUnregisteredAtTimestamp();
    }

    public Optional<byte[]> getProfileKey() {
        return getProto.hasProfileKey() ? Optional.of(getProto.getProfileKey().toByteArray()) : Optional.empty();
    }

    public Optional<byte[]> getIdentityKey() {
        return getProto.hasIdentityKey() ? Optional.of(getProto.getIdentityKey().toByteArray()) : Optional.empty();
    }
}
