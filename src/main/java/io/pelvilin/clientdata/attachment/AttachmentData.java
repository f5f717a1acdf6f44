/*
 * Stores and reads attachment rows tied to a message through the Dao helpers. insert writes every
 * field except the key, and reads map whole rows back into AttachmentRecord. Lookups go by row key
 * or by message.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class AttachmentData extends Dao {

    public AttachmentData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Reads columns by name, so queries must select them all. NULL remote_key or digest gives
     * null, while NULL size, encrypted_size or cdn_number reads as 0.
     */
    private static AttachmentRecord row(ResultSet rs) throws SQLException {
        return new AttachmentRecord(new AttachmentKey(rs.getLong("id")), new MessageKey(rs.getLong("message_id")),
                rs.getString("content_type"), rs.getString("file_name"), rs.getLong("size"), rs.getInt("encrypted_size"),
                rs.getString("path"), rs.getInt("cdn_number"), rs.getString("remote_id"), rs.getBytes("remote_key"), rs.getBytes("digest"));
    }

    /** Stores the attachment (its key is ignored) and returns the new key. */
    public AttachmentKey insert(AttachmentRecord a) {
        // The message key binds as its row id through Dao.
        return new AttachmentKey(insert("INSERT INTO attachment (message_id, content_type, file_name, size, encrypted_size, path, "
                + "cdn_number, remote_id, remote_key, digest) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", a.messageKey(), a.contentType(),
                a.fileName(), a.size(), a.encryptedSize(), a.path(), a.cdnNumber(), a.remoteId(), a.remoteKey(), a.digest()));
    }

    public List<AttachmentRecord> findByMessageKey(MessageKey message) {
        // A message's attachments come back sorted by row id.
        return list("SELECT * FROM attachment WHERE message_id = ? ORDER BY id", AttachmentData::row, message);
    }

    public AttachmentRecord findByKey(AttachmentKey key) {
        return one("SELECT * FROM attachment WHERE id = ?", AttachmentData::row, key);
    }

    public void setEncryptedSize(AttachmentKey key, int size) {
        // Changes only encrypted_size; a key with no row updates nothing and raises no error.
        update("UPDATE attachment SET encrypted_size = ? WHERE id = ?", size, key);
    }
}
