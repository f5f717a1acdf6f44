/*
 * Searches message bodies for a substring, either across all messages or within one receiver. The
 * search text is escaped by pattern and bound into a LIKE test, and row maps the five selected
 * columns to a SearchMessageRecord.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Finds messages whose body contains a text, ignoring case; newest first. */
public class SearchMessageData extends Dao {

    /**
     * The text is bound as a parameter and wrapped in % wildcards in SQL; backslash is declared
     * the escape character, which pattern relies on.
     */
    private static final String SELECT = "SELECT id, receiver_id, sender_id, body, date_sent FROM message "
            + "WHERE body LIKE '%' || ? || '%' ESCAPE '\\' ";

    public SearchMessageData(SqliteStorageBean bean) {
        super(bean);
    }

    private static SearchMessageRecord row(ResultSet rs) throws SQLException {
        // Columns are read by position, in the order the SELECT lists them.
        return new SearchMessageRecord(new MessageKey(rs.getLong(1)), new RecipientKey(rs.getLong(2)),
                key(rs, "sender_id", UserKey::new), rs.getString(4), rs.getLong(5));
    }

    private static String pattern(String text) {
        // Backslashes must be doubled first, or the escapes added for % and _ would be escaped
        // again. Example: 100% becomes 100\%, which matches a literal percent sign rather than any
        // text.
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public List<SearchMessageRecord> searchMessages(String text) {
        return list(SELECT + "ORDER BY date_sent DESC", SearchMessageData::row, pattern(text));
    }

    public List<SearchMessageRecord> searchMessagesByToRecipient(String text, RecipientKey receiver) {
        return list(SELECT + "AND receiver_id = ? ORDER BY date_sent DESC", SearchMessageData::row, pattern(text), receiver);
    }
}
