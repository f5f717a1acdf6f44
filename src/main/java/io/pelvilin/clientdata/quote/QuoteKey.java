package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.DbKey;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The id of a quote row; see QuoteData.addQuote.
 */
public record QuoteKey(long id) implements DbKey {

    /** A new key with a fresh random id. */
    public QuoteKey() {
        // Range [1, Long.MAX_VALUE): never 0 and never negative.
        this(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
    }
}
