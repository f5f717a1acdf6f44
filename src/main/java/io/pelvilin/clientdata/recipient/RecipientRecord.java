package io.pelvilin.clientdata.recipient;

/** A conversation partner: a contact, a group or a distribution list. */
public record RecipientRecord(RecipientKey key, Type type, byte[] storageId, boolean blocked, int expireTimer,
        int expireTimerVersion, long muteUntil) {

    /**
     * Stored by name in the type column, so renaming a constant breaks reading existing rows.
     */
    public enum Type {
        CONTACT, GV2, DISTRIBUTION_LIST
    }

    /**
     * Only GV2 counts as a group. Distribution lists do not.
     */
    public boolean isGroup() {
        return type == Type.GV2;
    }
}
