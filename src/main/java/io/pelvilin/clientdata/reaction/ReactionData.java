/*
 * Keeps emoji reactions per message and author: adding stores one, removing deletes that author's
 * reaction on the message, and listing returns them oldest first.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public class ReactionData extends Dao {

    public ReactionData(SqliteStorageBean bean) {
        super(bean);
    }

    /** Stores the reaction; it replaces an earlier one of the same author on the message. */
    public void addReaction(CreateReactionRequest r) {
        // The message, author, emoji and timestamp are bound in this order; INSERT OR REPLACE
        // overwrites on a unique conflict instead of failing.
        update("INSERT OR REPLACE INTO reaction (message_id, author_id, emoji, timestamp) VALUES (?, ?, ?, ?)",
                r.messageKey(), r.authorKey(), r.emoji(), r.timestamp());
    }

    public void removeReaction(MessageKey message, RecipientKey author) {
        // When the author has no reaction on the message, nothing is deleted and no error is
        // raised.
        update("DELETE FROM reaction WHERE message_id = ? AND author_id = ?", message, author);
    }

    public List<ReactionDbRecord> findByMessageKey(MessageKey message) {
        // The message key comes from the argument rather than from the row, and the columns are
        // read by position in the SELECT list.
        return list("SELECT author_id, emoji, timestamp FROM reaction WHERE message_id = ? ORDER BY timestamp",
                rs -> new ReactionDbRecord(message, new RecipientKey(rs.getLong(1)), rs.getString(2), rs.getLong(3)), message);
    }
}
