package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;

/** A receipt for a message from one recipient; type: 1 delivered, 2 read, 3 viewed. */
public record ReceiptDbRecord(MessageKey messageKey, RecipientKey recipientKey, int type, long timestamp) {

    /**
     * A higher type supersedes a lower one on the message row.
     */
    public static final int DELIVERED = 1;
    public static final int READ = 2;
    public static final int VIEWED = 3;
}
