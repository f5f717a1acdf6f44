package io.pelvilin.equation.call;

import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.equation.user.UserRecord;

/**
 * An entry of the call history: the call with its peer.
 */
public record CallRecord(CallKey key, long callId, UserRecord peer, CallDbRecord.Type type, CallDbRecord.State state,
        CallDbRecord.Direction direction, long timestamp) {
}
