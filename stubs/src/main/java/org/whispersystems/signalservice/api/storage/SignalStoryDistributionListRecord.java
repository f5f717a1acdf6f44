// Stand-in for the service library's story distribution list record of the storage service.
package org.whispersystems.signalservice.api.storage;

import java.util.List;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.storage.protos.StoryDistributionListRecord;

public record SignalStoryDistributionListRecord(StorageId getId, StoryDistributionListRecord getProto) {

    public String getName() {
        return getProto.getName();
    }

    public byte[] getIdentifier() {
        return getProto.getIdentifier().toByteArray();
    }

    public List<SignalServiceAddress> getRecipients() {
        return getProto.getRecipientServiceIdsList().stream().map(ServiceId::parseOrNull)
                .filter(java.util.Objects::nonNull).map(SignalServiceAddress::new).toList();
    }
}
