package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

/** The conversation with one recipient; lastRead is the sent time up to which it was read. */
public record ChannelRecord(ChannelKey key, RecipientRecord recipient, long lastRead) {
}
