package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;

/** A call with one contact; timestamp is when the row was made. */
public record CallDbRecord(CallKey key, long callId, RecipientRecord conversationRecipient, RecipientKey selfRecipient,
        Type type, State state, Direction direction, long timestamp) {

    public enum Type {
        VIDEO_CALL, AUDIO_CALL
    }

    /**
     * These constants are stored by name; renaming or removing one makes valueOf fail on existing
     * rows.
     */
    public enum State {
        RINGING, ACCEPTED, COMPLETED, MISSED
    }

    public enum Direction {
        INCOMING, OUTGOING
    }
}
