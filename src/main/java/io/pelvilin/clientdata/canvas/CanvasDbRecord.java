package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

/** One version of a shared canvas of a channel, named by its identifier. */
public record CanvasDbRecord(CanvasKey key, ChannelKey channelKey, String identifier, RecipientKey author, RecipientKey editor,
        String body, List<BodyRange> bodyRanges, long version) {
}
