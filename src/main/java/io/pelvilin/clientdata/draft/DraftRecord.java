package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;

/** The unsent text of a channel. */
public record DraftRecord(ChannelKey channelKey, String body, long timestamp) {
}
