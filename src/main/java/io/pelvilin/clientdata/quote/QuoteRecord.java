package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

/** The quote that message messageKey makes of message quotedMessageKey. */
public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String text, List<BodyRange> bodyRanges,
        Type type) {

    /**
     * Stored by name and read back with Type.valueOf, so renaming breaks stored rows.
     */
    public enum Type {
        NORMAL, GIFT_BADGE
    }
}
