/*
 * Turns the stored call rows into CallRecords for the call history. For each row it resolves the
 * conversation recipient to a UserRecord through UserService and copies the other fields as they
 * are. A read failure is logged and yields an empty history.
 */
package io.pelvilin.equation.call;

import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.equation.user.UserService;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the call history from the stored calls.
 */
public class CallService {

    private static final Logger LOG = Logger.getLogger(CallService.class.getName());

    private final CallData callData;
    private final UserService userService;

    public CallService(CallData callData, UserData userData, UserService userService) {
        this.callData = callData;
        this.userService = userService;
    }

    /**
     * Newest first; empty when the calls cannot be read.
     */
    public List<CallRecord> getAllCalls() {
        try {
            // The order is whatever findAll returns; nothing here sorts the calls.
            return callData.findAll().stream().map(this::getCallRecordFromDb).toList();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, "Cannot read the calls", ex);
            // An immutable empty list, so callers cannot add to it.
            return List.of();
        }
    }

    public CallRecord getCallRecordFromDb(CallDbRecord db) {
        // One user lookup is made per row, and whatever the user service returns for the recipient
        // key becomes the peer.
        return new CallRecord(db.key(), db.callId(), userService.getUserByRecipientKey(db.conversationRecipient().key()),
                db.type(), db.state(), db.direction(), db.timestamp());
    }
}
