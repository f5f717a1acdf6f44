// Stand-in for the service library's group record of the storage service.
package org.whispersystems.signalservice.api.storage;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.internal.storage.protos.GroupV2Record;

public record SignalGroupV2Record(StorageId getId, GroupV2Record getProto) {

    public GroupMasterKey getMasterKeyOrThrow() {
        try {
            return new GroupMasterKey(getProto.getMasterKey().toByteArray());
        } catch (InvalidInputException e) {
            throw new IllegalStateException("invalid group master key in storage record", e);
        }
    }
}
