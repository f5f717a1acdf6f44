/*
 * Represents one call with a peer. Key, direction, id and recipient are fixed at construction and
 * the type may be set later. The state lives in an observable property that starts at NEW, so
 * bound listeners see each change.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.equation.user.UserRecord;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A call with a peer. Its state moves through state(), which the client can observe.
 */
public class Call {

    public enum Direction { IN, OUT }

    public enum CallState { NEW, LOCAL_RINGING, REMOTE_RINGING, CONNECTED, ENDED }

    private final CallKey key;
    private final Direction direction;
    private final long callId;
    private final UserRecord recipient;
    private CallDbRecord.Type type;
    /**
     * Starts at NEW; later values are set through state().set, and listeners on the property are
     * notified on each change.
     */
    private final ObjectProperty<CallState> state = new SimpleObjectProperty<>(CallState.NEW);

    public Call(CallKey key, Direction direction, long callId, UserRecord recipient) {
        this.key = key;
        this.direction = direction;
        this.callId = callId;
        this.recipient = recipient;
    }

    public CallKey getKey() {
        return key;
    }

    public Direction getDirection() {
        return direction;
    }

    public long getCallId() {
        return callId;
    }

    public UserRecord getRecipient() {
        return recipient;
    }

    /**
     * Null until setType is called; toString then prints "null" for it.
     */
    public CallDbRecord.Type getType() {
        return type;
    }

    public void setType(CallDbRecord.Type type) {
        this.type = type;
    }

    public ObjectProperty<CallState> state() {
        return state;
    }

    @Override
    public String toString() {
        return "Call[" + callId + ", " + direction + ", " + type + ", " + state.get() + "]";
    }
}
