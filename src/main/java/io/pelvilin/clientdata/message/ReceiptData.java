/*
 * Records delivered, read and viewed receipts per message and recipient, and keeps the message
 * row's receipt_type at the highest type seen.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public class ReceiptData extends Dao {

    public ReceiptData(SqliteStorageBean bean) {
        super(bean);
    }

    /** Stores the receipt and raises the message's receipt type to it. */
    public void addReceipt(MessageKey message, RecipientKey from, int type, long timestamp) {
        insert("INSERT INTO receipt (message_id, recipient_id, type, timestamp) VALUES (?, ?, ?, ?)", message, from, type, timestamp);
        // The receipt_type < ? guard only ever raises the level: after a read receipt (2), a later
        // delivered receipt (1) is stored but leaves the message at 2 with its receipt timestamp
        // unchanged.
        update("UPDATE message SET receipt_type = ?, receipt_timestamp = ? WHERE id = ? AND receipt_type < ?",
                type, timestamp, message, type);
    }

    public List<ReceiptDbRecord> findByMessageKey(MessageKey message) {
        // The message key comes from the argument, and receipts return oldest first.
        return list("SELECT * FROM receipt WHERE message_id = ? ORDER BY timestamp", rs -> new ReceiptDbRecord(message,
                new RecipientKey(rs.getLong("recipient_id")), rs.getInt("type"), rs.getLong("timestamp")), message);
    }
}
