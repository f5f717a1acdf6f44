package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteRecord;

import java.util.List;

/**
 * A quote together with the name of the quoted author (null when unknown).
 */
public record FullQuoteRecord(MessageKey messageKey, MessageKey quotedMessageKey, String text, List<BodyRange> bodyRanges,
        QuoteRecord.Type type, String authorName) {

    /**
     * Copies every quote field unchanged; only the author name is added, and it may be null.
     */
    public static FullQuoteRecord fromQuote(QuoteRecord quote, String authorName) {
        return new FullQuoteRecord(quote.messageKey(), quote.quotedMessageKey(), quote.text(), quote.bodyRanges(),
                quote.type(), authorName);
    }
}
