// Stand-in for the service library's own-account record of the storage service.
package org.whispersystems.signalservice.api.storage;

import java.util.Optional;
import org.whispersystems.signalservice.internal.storage.protos.AccountRecord;

public record SignalAccountRecord(StorageId getId, AccountRecord getProto) {

    public Optional<String> getAvatarUrlPath() {
        return getProto.hasAvatarUrlPath() ? Optional.of(getProto.getAvatarUrlPath()) : Optional.empty();
    }

    public Optional<byte[]> getProfileKey() {
        return getProto.hasProfileKey() ? Optional.of(getProto.getProfileKey().toByteArray()) : Optional.empty();
    }
}
