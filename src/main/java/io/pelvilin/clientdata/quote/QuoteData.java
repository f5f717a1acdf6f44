/*
 * Stores the quote that a message makes and loads it back by the quoting message's key, passing
 * body ranges through the BodyRange column encoding.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;

public class QuoteData extends Dao {

    public QuoteData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addQuote(QuoteRecord q) {
        // Uses the quote key the caller supplies as the id, and INSERT OR REPLACE overwrites on a
        // unique conflict instead of failing.
        update("INSERT OR REPLACE INTO quote (id, message_id, quoted_message_id, text, body_ranges, type) VALUES (?, ?, ?, ?, ?, ?)",
                q.key(), q.messageKey(), q.quotedMessageKey(), q.text(), BodyRange.encode(q.bodyRanges()), q.type());
    }

    public QuoteRecord findQuoteByMessageKey(MessageKey message) {
        // quoted_message_id is read through the inherited key helper, and the type column must
        // hold a QuoteRecord.Type name or valueOf throws.
        return one("SELECT * FROM quote WHERE message_id = ?", rs -> new QuoteRecord(new QuoteKey(rs.getLong("id")), message,
                key(rs, "quoted_message_id", MessageKey::new), rs.getString("text"), BodyRange.decode(rs.getString("body_ranges")),
                QuoteRecord.Type.valueOf(rs.getString("type"))), message);
    }
}
