package io.pelvilin.equation.model;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

/**
 * A stored message as the client sees it: the row with its sender resolved to a user and its
 * channel.
 */
public record MessageRecord(MessageKey key, ChannelKey channelKey, UserRecord sender, RecipientKey receiverKey,
        String body, List<BodyRange> bodyRanges, long dateSent, long dateReceived, int receiptType,
        long receiptTimestamp, int expiresIn, long expireStarted, StoryType storyType, InfoMessage infoMessage,
        boolean read, boolean viewOnce, int flags, MessageKey originalMessageKey) {
}
