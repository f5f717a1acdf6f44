// Stand-in for the service library's storage record: an id and one of contact, group, account or story list.
package org.whispersystems.signalservice.api.storage;

import java.util.Optional;
import org.whispersystems.signalservice.internal.storage.protos.StorageRecord;

public record SignalStorageRecord(StorageId getId, StorageRecord toProto) {

    public static SignalStorageRecord forContact(SignalContactRecord r) {
        return new SignalStorageRecord(r.getId(), StorageRecord.newBuilder().setContact(r.getProto()).build());
    }

    public static SignalStorageRecord forAccount(SignalAccountRecord r) {
        return new SignalStorageRecord(r.getId(), StorageRecord.newBuilder().setAccount(r.getProto()).build());
    }

    public int getType() {
        return getId.getType();
    }

    public Optional<SignalContactRecord> getContact() {
        return toProto.hasContact() ? Optional.of(new SignalContactRecord(getId, toProto.getContact())) : Optional.empty();
    }

    public Optional<SignalGroupV2Record> getGroupV2() {
        return toProto.hasGroupV2() ? Optional.of(new SignalGroupV2Record(getId, toProto.getGroupV2())) : Optional.empty();
    }

    public Optional<SignalAccountRecord> getAccount() {
        return toProto.hasAccount() ? Optional.of(new SignalAccountRecord(getId, toProto.getAccount())) : Optional.empty();
    }

    public Optional<SignalStoryDistributionListRecord> getStoryDistributionList() {
        return toProto.hasStoryDistributionList()
                ? Optional.of(new SignalStoryDistributionListRecord(getId, toProto.getStoryDistributionList())) : Optional.empty();
    }
}
