package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.SignalEvent;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.model.StoryDistributionList;
import io.pelvilin.equation.user.UserRecord;

import org.whispersystems.signalservice.api.storage.SignalStorageManifest;

/**
 * The client's listener: told about everything that changes in the store or arrives from the
 * server.
 */
public interface MessagingClient {

    void gotMessageRecord(MessageRecord messageRecord);

    void gotUpdatedMessageRecord(MessageRecord messageRecord);

    void gotMessageRemoved(RecipientKey recipientKey, MessageKey messageKey, boolean remote);

    /**
     * user started (typing true) or stopped typing in the conversation thread.
     */
    void gotTypingUpdate(RecipientKey thread, UserRecord user, boolean typing);

    void gotReadUpdate(RecipientKey recipientKey, long lastRead, int unreadCount);

    /**
     * removed: the reactor took the reaction back.
     */
    void gotReaction(ReactionRecord reaction, boolean removed);

    void gotRecipientExpirationUpdate(RecipientKey recipientKey, int timer);

    void recipientUpdateNeeded(RecipientKey recipientKey);

    void clearedDraft(ChannelKey channelKey);

    void updatedDraft(DraftRecord draft);

    void gotCanvasUpdate(CanvasDbRecord canvas);

    void updateAccount(Account account);

    void updateUser(UserRecord user);

    void updateGroupRecord(GroupRecord group);

    /**
     * group may be null.
     */
    void deleteGroupRecord(GroupRecord group);

    /**
     * call is null when a call ended.
     */
    void gotCallUpdate(Call call);

    void gotCallRecord(CallRecord callRecord);

    void gotStory(Story story);

    void gotStoryDistributionList(StoryDistributionList list);

    /**
     * key "readReceiptEnable" or "typingIndicatorEnable", value "true" or "false".
     */
    void setConfigProperty(String key, String value);

    void storeLocalManifest(SignalStorageManifest manifest);

    void gotSignalEvent(SignalEvent event);
}
