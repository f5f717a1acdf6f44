package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;

import java.util.List;

/**
 * An outgoing message: its text with style ranges, the quoted message (or null), the expiration
 * timer in seconds (0 for none) and whether it can be viewed once only.
 */
public record Message(String body, List<BodyRange> bodyRanges, MessageKey quote, int expiresIn, boolean viewOnce) {

    /**
     * Plain text: no style ranges, no quote, no expiration timer, not view-once.
     */
    public Message(String body) {
        this(body, List.of(), null, 0, false);
    }
}
