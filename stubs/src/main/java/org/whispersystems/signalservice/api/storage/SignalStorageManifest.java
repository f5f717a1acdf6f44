// Stand-in for the service library's storage manifest: a version and the ids of all records.
package org.whispersystems.signalservice.api.storage;

import com.google.protobuf.ByteString;
import java.util.List;
import java.util.Optional;
import org.whispersystems.signalservice.internal.storage.protos.ManifestRecord;

public record SignalStorageManifest(long getVersion, List<StorageId> getStorageIds) {

    public Optional<StorageId> getAccountStorageId() {
        return getStorageIds.stream().filter(id -> id.getType() == StorageId.ACCOUNT).findFirst();
    }

    public ManifestRecord toProto() {
        ManifestRecord.Builder b = ManifestRecord.newBuilder().setVersion(getVersion);
        getStorageIds.forEach(id -> b.addIdentifiers(ManifestRecord.Identifier.newBuilder()
                .setRaw(ByteString.copyFrom(id.getRaw())).setType(ManifestRecord.Identifier.Type.forNumber(id.getType()))));
        return b.build();
    }

    public static SignalStorageManifest fromProto(ManifestRecord m) {
        return new SignalStorageManifest(m.getVersion(), m.getIdentifiersList().stream()
                .map(i -> StorageId.forType(i.getRaw().toByteArray(), i.getType().getNumber())).toList());
    }
}
