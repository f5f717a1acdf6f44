// Stand-in for the service library's message to the account's own other devices, built into the wire SyncMessage.
package org.whispersystems.signalservice.api.messages.multidevice;

import java.util.List;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.SyncMessage;

public record SignalServiceSyncMessage(SyncMessage toProto) {

    public enum FetchType { LOCAL_PROFILE, STORAGE_MANIFEST }

    private static SignalServiceSyncMessage of(SyncMessage proto) {
        return new SignalServiceSyncMessage(proto);
    }

    public static SignalServiceSyncMessage forFetchLatest(FetchType type) {
        return of(SyncMessage.newBuilder().setFetchLatest(SyncMessage.FetchLatest.newBuilder()
                .setType(SyncMessage.FetchLatest.Type.valueOf(type.name()))).build());
    }

    public static SignalServiceSyncMessage forDeleteForMe(DeleteForMeMessage message) {
        return of(SyncMessage.newBuilder().setDeleteForMe(message.toProto()).build());
    }

    public static SignalServiceSyncMessage forRequest(SyncMessage.Request.Type type) {
        return of(SyncMessage.newBuilder().setRequest(SyncMessage.Request.newBuilder().setType(type)).build());
    }

    public static SignalServiceSyncMessage forSentTranscript(SyncMessage.Sent sent) {
        return of(SyncMessage.newBuilder().setSent(sent).build());
    }

    public static SignalServiceSyncMessage forRead(ServiceId sender, List<Long> timestamps) {
        SyncMessage.Builder b = SyncMessage.newBuilder();
        timestamps.forEach(t -> b.addRead(SyncMessage.Read.newBuilder().setSenderAci(sender.toString()).setTimestamp(t)));
        return of(b.build());
    }

    public static SignalServiceSyncMessage forViewOnceOpen(ServiceId sender, long timestamp) {
        return of(SyncMessage.newBuilder().setViewOnceOpen(SyncMessage.ViewOnceOpen.newBuilder()
                .setSenderAci(sender.toString()).setTimestamp(timestamp)).build());
    }
}
