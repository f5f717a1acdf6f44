// Stand-in for the service library's "delete for me" sync: messages or whole conversations deleted on this account.
package org.whispersystems.signalservice.api.messages.multidevice;

import com.google.protobuf.ByteString;
import java.util.List;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.SyncMessage.DeleteForMe;

public record DeleteForMeMessage(DeleteForMe toProto) {

    public DeleteForMeMessage(String threadAci, String authorAci, long sentTimestamp) {
        this(messageDelete(thread(threadAci, null), authorAci, sentTimestamp));
    }

    public DeleteForMeMessage(byte[] groupId, String authorAci, long sentTimestamp) {
        this(messageDelete(thread(null, groupId), authorAci, sentTimestamp));
    }

    public static DeleteForMeMessage conversationDelete(byte[] groupId, List<AddressableMessage> mostRecent) {
        return conversationDelete(thread(null, groupId), mostRecent);
    }

    public static DeleteForMeMessage conversationDelete(String threadAci, List<AddressableMessage> mostRecent) {
        return conversationDelete(thread(threadAci, null), mostRecent);
    }

    private static DeleteForMeMessage conversationDelete(DeleteForMe.ConversationIdentifier thread, List<AddressableMessage> mostRecent) {
        DeleteForMe.ConversationDelete.Builder c = DeleteForMe.ConversationDelete.newBuilder().setConversation(thread).setIsFullDelete(true);
        mostRecent.forEach(m -> c.addMostRecentMessages(m.toProto()));
        return new DeleteForMeMessage(DeleteForMe.newBuilder().addConversationDeletes(c).build());
    }

    private static DeleteForMe.ConversationIdentifier thread(String aci, byte[] groupId) {
        DeleteForMe.ConversationIdentifier.Builder b = DeleteForMe.ConversationIdentifier.newBuilder();
        return (aci != null ? b.setThreadServiceId(aci) : b.setThreadGroupId(ByteString.copyFrom(groupId))).build();
    }

    private static DeleteForMe messageDelete(DeleteForMe.ConversationIdentifier thread, String authorAci, long sentTimestamp) {
        return DeleteForMe.newBuilder().addMessageDeletes(DeleteForMe.MessageDeletes.newBuilder().setConversation(thread)
                .addMessages(new AddressableMessage(authorAci, sentTimestamp).toProto())).build();
    }

    public record AddressableMessage(String authorAci, long sentTimestamp) {

        DeleteForMe.AddressableMessage toProto() {
            return DeleteForMe.AddressableMessage.newBuilder().setAuthorServiceId(authorAci).setSentTimestamp(sentTimestamp).build();
        }
    }
}
