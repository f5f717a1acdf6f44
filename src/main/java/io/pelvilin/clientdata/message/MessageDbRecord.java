package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/** A stored message; receiverKey is the conversation. remoteDeleted: deleted for everyone, body cleared. */
public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body, List<BodyRange> bodyRanges,
        long dateSent, long dateReceived, int receiptType, long receiptTimestamp, int expiresIn, long expireStarted,
        StoryType storyType, InfoMessage infoMessage, boolean read, boolean viewOnce, int flags, MessageKey originalMessageKey,
        boolean remoteDeleted) {
}
