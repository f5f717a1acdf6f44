/*
 * Data access for the message table: inserts rows built from an InsertMessageRequest, maps rows
 * back to MessageDbRecord through row, and runs the conversation, story and expiry queries. A
 * conversation is the receiver_id column, and ordered lists sort by date_sent with id breaking
 * ties. deleteByKey also removes the message's rows in the attachment, reaction, receipt and quote
 * tables, while remoteDelete keeps the row and clears only its body.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class MessageData extends Dao {

    public MessageData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Maps the current row of a SELECT * result; integer flag columns read as true when nonzero,
     * and story_type must hold a StoryType constant name or valueOf throws.
     */
    static MessageDbRecord row(ResultSet rs) throws SQLException {
        return new MessageDbRecord(new MessageKey(rs.getLong("id")), key(rs, "sender_id", UserKey::new),
                new RecipientKey(rs.getLong("receiver_id")), rs.getString("body"), BodyRange.decode(rs.getString("body_ranges")),
                rs.getLong("date_sent"), rs.getLong("date_received"), rs.getInt("receipt_type"), rs.getLong("receipt_timestamp"),
                rs.getInt("expires_in"), rs.getLong("expire_started"), StoryType.valueOf(rs.getString("story_type")),
                InfoMessage.decode(rs.getString("info_message")), rs.getInt("read") != 0, rs.getInt("view_once") != 0,
                rs.getInt("flags"), key(rs, "original_id", MessageKey::new), rs.getInt("deleted") != 0);
    }

    public MessageKey insertMessage(InsertMessageRequest r) {
        // Wraps the id returned by insert as the new message's key. Arguments follow the column
        // list: date_sent takes the request's timestamp, and a dateReceived of 0 becomes the
        // current time.
        return new MessageKey(insert("INSERT INTO message (sender_id, receiver_id, body, body_ranges, date_sent, date_received, "
                + "expires_in, story_type, info_message, read, view_once, flags, original_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.senderKey, r.receiverKey, r.body, BodyRange.encode(r.bodyRanges), r.timestamp,
                r.dateReceived == 0 ? System.currentTimeMillis() : r.dateReceived,
                r.expiresIn, r.storyType, r.infoMessage == null ? null : r.infoMessage.encode(),
                r.read, r.viewOnce, r.flags, r.originalMessageKey));
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return one("SELECT * FROM message WHERE id = ?", MessageData::row, key);
    }

    /** Oldest first. */
    public List<MessageDbRecord> getByToRecipientKey(RecipientKey receiver) {
        // Rows with equal date_sent are ordered by id, which keeps the order stable.
        return list("SELECT * FROM message WHERE receiver_id = ? ORDER BY date_sent, id", MessageData::row, receiver);
    }

    /** At most max messages sent before the given time, newest first. */
    public List<MessageDbRecord> getByToRecipientKeyBefore(RecipientKey receiver, long before, int max) {
        // Example: with messages at 10, 20 and 30, before=30 and max=1 returns only the one at 20,
        // since the bound is exclusive.
        return list("SELECT * FROM message WHERE receiver_id = ? AND date_sent < ? ORDER BY date_sent DESC, id DESC LIMIT ?",
                MessageData::row, receiver, before, max);
    }

    /** Messages sent after from, up to and including to; oldest first. */
    public List<MessageDbRecord> getByToRecipientKeyInterval(RecipientKey receiver, long from, long to) {
        // Example: with messages at 10, 20 and 30, from=10 and to=30 returns 20 and 30: the lower
        // bound is exclusive, the upper inclusive.
        return list("SELECT * FROM message WHERE receiver_id = ? AND date_sent > ? AND date_sent <= ? ORDER BY date_sent, id",
                MessageData::row, receiver, from, to);
    }

    /** The message that the user with this recipient key sent at that time, or null. */
    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey sender, long dateSent) {
        // Joins users to turn the sender's recipient key into the sender_id stored on the message;
        // date_sent must match exactly.
        return one("SELECT m.* FROM message m JOIN users u ON u.id = m.sender_id WHERE u.recipient_id = ? AND m.date_sent = ?",
                MessageData::row, sender, dateSent);
    }

    /** The number of conversation messages after the time that are not stories and not written by the own user. */
    public int getNumberOfMessagesAfter(RecipientKey receiver, long after) {
        // The own user comes from the user cache; when it is absent the parameter is null and the
        // sender test only skips rows whose sender_id is null.
        UserDbRecord self = bean.getUserCache().getSelf();
        // Info messages count even when the own user wrote them, and IS NOT rather than <> also
        // counts rows whose sender_id is null.
        return one("SELECT count(*) FROM message WHERE receiver_id = ? AND date_sent > ? AND story_type = 'NONE' "
                + "AND (info_message IS NOT NULL OR sender_id IS NOT ?)", rs -> rs.getInt(1), receiver, after,
                self == null ? null : self.key());
    }

    /** Messages (not stories) whose disappearing timer is running. */
    public List<MessageDbRecord> getExpiringMessages() {
        // A message whose timer was never started, with expire_started still 0, is left out.
        return list("SELECT * FROM message WHERE expires_in > 0 AND expire_started > 0 AND story_type = 'NONE'", MessageData::row);
    }

    /** All stored stories, oldest first. */
    public List<MessageDbRecord> getStories() {
        return list("SELECT * FROM message WHERE story_type <> 'NONE' ORDER BY date_sent, id", MessageData::row);
    }

    public void updateExpireStarted(MessageKey key, long expireStarted) {
        update("UPDATE message SET expire_started = ? WHERE id = ?", expireStarted, key);
    }

    public void markRead(MessageKey key, boolean read) {
        // Writes the flag as given, so it can also mark a message unread.
        update("UPDATE message SET read = ? WHERE id = ?", read, key);
    }

    /** Marks the message deleted for everyone: the body and its ranges are cleared. */
    public void remoteDelete(MessageKey key) {
        // The row stays with its receipts, reactions and quote; only the attachment rows are
        // removed.
        update("UPDATE message SET deleted = 1, body = NULL, body_ranges = NULL WHERE id = ?", key);
        update("DELETE FROM attachment WHERE message_id = ?", key);
    }

    public void deleteByKey(MessageKey key) {
        // The table names come from this fixed array; rows in the four tables that reference the
        // message go before the message row itself.
        for (String table : new String[]{"attachment", "reaction", "receipt", "quote"}) {
            update("DELETE FROM " + table + " WHERE message_id = ?", key);
        }
        update("DELETE FROM message WHERE id = ?", key);
    }

    /** Deletes the conversation's messages sent up to and including the time. */
    public void deleteByDateAndDestination(long timestamp, RecipientKey receiver) {
        // Collects the matching ids first, then runs deleteByKey on each, so dependent rows go as
        // well.
        list("SELECT id FROM message WHERE receiver_id = ? AND date_sent <= ?", rs -> new MessageKey(rs.getLong(1)), receiver, timestamp)
                .forEach(this::deleteByKey);
    }
}
