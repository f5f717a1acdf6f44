/*
 * Reads and writes rows of the recipient table, which backs contacts, groups and distribution
 * lists. create inserts a row and, for CONTACT and GV2 only, asks the bean's channel data to make
 * a channel for the new key, so callers get both in one step. row turns a result row into a
 * RecipientRecord for findByKey. Each setter updates one column by key, and the storage-id queries
 * look rows up by the ids they hold or list them by type.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class RecipientData extends Dao {

    /**
     * Shared by every create call; only fills storage ids that the caller leaves null.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public RecipientData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Package-visible mapper. type is stored as the enum name, so text that is no constant of Type
     * makes valueOf throw IllegalArgumentException. blocked is an integer column and any non-zero
     * value reads as true.
     */
    static RecipientRecord row(ResultSet rs) throws SQLException {
        return new RecipientRecord(new RecipientKey(rs.getLong("id")), RecipientRecord.Type.valueOf(rs.getString("type")),
                rs.getBytes("storage_id"), rs.getInt("blocked") != 0, rs.getInt("expire_timer"),
                rs.getInt("expire_timer_version"), rs.getLong("mute_until"));
    }

    /** Creates a recipient with a fresh storage id (or the given one); contacts and groups get their channel at once. */
    public RecipientKey create(RecipientRecord.Type type, byte[] storageId) {
        // A null storage id gets 16 random bytes, so every row made here has one; a caller's array
        // is stored as given.
        if (storageId == null) {
            storageId = new byte[16];
            RANDOM.nextBytes(storageId);
        }
        // insert yields the new row id, which becomes the key returned to the caller.
        RecipientKey key = new RecipientKey(insert("INSERT INTO recipient (type, storage_id) VALUES (?, ?)", type, storageId));
        // Distribution lists get no channel, while CONTACT and GV2 rows get theirs before create
        // returns.
        if (type != RecipientRecord.Type.DISTRIBUTION_LIST) {
            bean.getChannelData().create(key);
        }
        return key;
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return one("SELECT * FROM recipient WHERE id = ?", RecipientData::row, key);
    }

    public void setExpireMessages(RecipientKey key, int timerSeconds) {
        update("UPDATE recipient SET expire_timer = ? WHERE id = ?", timerSeconds, key);
    }

    public void setExpireTimerVersion(RecipientKey key, int version) {
        update("UPDATE recipient SET expire_timer_version = ? WHERE id = ?", version, key);
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        update("UPDATE recipient SET blocked = ? WHERE id = ?", blocked, key);
    }

    public void setMuteUntil(RecipientKey key, long muteUntil) {
        update("UPDATE recipient SET mute_until = ? WHERE id = ?", muteUntil, key);
    }

    public void setStorageId(RecipientKey key, byte[] storageId) {
        update("UPDATE recipient SET storage_id = ? WHERE id = ?", storageId, key);
    }

    public List<byte[]> getGroupV2StorageIds() {
        return storageIds(RecipientRecord.Type.GV2);
    }

    public List<byte[]> getContactStorageIds() {
        return storageIds(RecipientRecord.Type.CONTACT);
    }

    private List<byte[]> storageIds(RecipientRecord.Type type) {
        // Rows without a storage id are skipped, so the list holds no nulls; an empty list means
        // no row of that type has one.
        return list("SELECT storage_id FROM recipient WHERE type = ? AND storage_id IS NOT NULL", rs -> rs.getBytes(1), type);
    }

    /** The recipient with this storage id, or null. */
    public RecipientKey findByStorageId(byte[] storageId) {
        return one("SELECT id FROM recipient WHERE storage_id = ?", rs -> new RecipientKey(rs.getLong(1)), storageId);
    }

    public byte[] getStorageIdByRecipientKey(RecipientKey key) {
        return one("SELECT storage_id FROM recipient WHERE id = ?", rs -> rs.getBytes(1), key);
    }
}
