/*
 * Keeps a channel row per recipient and reads channels with their recipient resolved through
 * RecipientData. create inserts with INSERT OR IGNORE and then looks the row up, so an ignored
 * insert still returns the existing key. queryChannels filters on a display name computed in SQL
 * from the group and user tables, and pages with LIMIT and OFFSET.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.SQLException;
import java.util.List;

public class ChannelData extends Dao {

    /**
     * Column order matches what row reads by index (id, recipient_id, last_read), and the trailing
     * space lets clauses be appended.
     */
    private static final String SELECT = "SELECT c.id, c.recipient_id, c.last_read FROM channel c ";
    /** The display name of the channel: the group title, else the contact's name, else the number. */
    private static final String NAME = "COALESCE(g.title, NULLIF(trim(COALESCE(u.given_name, '') || ' ' || COALESCE(u.family_name, '')), ''), u.e164, '')";

    public ChannelData(SqliteStorageBean bean) {
        super(bean);
    }

    public ChannelKey create(RecipientKey recipient) {
        update("INSERT OR IGNORE INTO channel (recipient_id) VALUES (?)", recipient);
        return findByRecipientKey(recipient);
    }

    public ChannelKey findByRecipientKey(RecipientKey recipient) {
        return one("SELECT id FROM channel WHERE recipient_id = ?", rs -> new ChannelKey(rs.getLong(1)), recipient);
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return one(SELECT + "WHERE c.id = ?", this::row, key);
    }

    public void updateLastRead(ChannelKey key, long lastRead) {
        update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key);
    }

    public List<ChannelRecord> findAll() throws SQLException {
        return listChecked(SELECT + "ORDER BY c.id", this::row);
    }

    /** Page pageNum (from 0) of at most pageSize channels whose name contains the query, ignoring case. */
    public List<ChannelRecord> queryChannels(String query, int pageNum, int pageSize) {
        // instr on lowercased strings is a substring test. The offset is computed as a long so
        // pageNum * pageSize cannot overflow int; for example, page 2 of size 20 skips 40 rows.
        return list(SELECT + "LEFT JOIN users u ON u.recipient_id = c.recipient_id "
                + "LEFT JOIN group_v2 g ON g.recipient_id = c.recipient_id "
                + "WHERE instr(lower(" + NAME + "), lower(?)) > 0 ORDER BY c.id LIMIT ? OFFSET ?",
                this::row, query, pageSize, (long) pageNum * pageSize);
    }

    /**
     * Reads columns by index, so it depends on the order in SELECT.
     */
    private ChannelRecord row(java.sql.ResultSet rs) throws SQLException {
        return new ChannelRecord(new ChannelKey(rs.getLong(1)), bean.getRecipientData().findByKey(new RecipientKey(rs.getLong(2))),
                rs.getLong(3));
    }
}
