/*
 * Input of createCanvas: the author is stored as both author and first editor, and the version is
 * stored as given.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record CreateCanvasRequest(ChannelKey channelKey, String identifier, RecipientKey author, String body,
        List<BodyRange> bodyRanges, int version) {
}
