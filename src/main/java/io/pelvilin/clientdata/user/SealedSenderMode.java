package io.pelvilin.clientdata.user;

/** Whether a user accepts sealed-sender messages, and with which access key. */
public enum SealedSenderMode {
    /**
     * Stored by name in sealed_sender_mode, so renaming a constant breaks reading existing rows.
     */
    UNKNOWN, DISABLED, ENABLED, UNRESTRICTED
}
