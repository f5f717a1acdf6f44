/*
 * Keeps call history rows. Each call starts as RINGING with the current time, can be found by row
 * key or by call id, and later changes state through updateState. Reads resolve the conversation
 * to a full RecipientRecord through the bean's RecipientData, while the self recipient stays a key
 * that may be null. Enums are stored by name and read back with valueOf.
 */
package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CallData extends Dao {

    public CallData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * valueOf throws for a stored name the enum does not define, so the type, state and direction
     * columns must hold such names; the conversation costs one extra lookup per row.
     */
    private CallDbRecord row(ResultSet rs) throws SQLException {
        return new CallDbRecord(new CallKey(rs.getLong("id")), rs.getLong("call_id"),
                bean.getRecipientData().findByKey(new RecipientKey(rs.getLong("conversation_id"))),
                key(rs, "self_id", RecipientKey::new), CallDbRecord.Type.valueOf(rs.getString("type")),
                CallDbRecord.State.valueOf(rs.getString("state")), CallDbRecord.Direction.valueOf(rs.getString("direction")),
                rs.getLong("timestamp"));
    }

    public CallKey createOutgoingCall(long callId, RecipientKey conversation, RecipientKey self, CallDbRecord.Type type) {
        return create(callId, conversation, self, type, CallDbRecord.Direction.OUTGOING);
    }

    public CallKey createIncomingCall(long callId, RecipientKey conversation, RecipientKey self, CallDbRecord.Type type) {
        return create(callId, conversation, self, type, CallDbRecord.Direction.INCOMING);
    }

    /**
     * Both directions go through here, so every new call row starts in state RINGING.
     */
    private CallKey create(long callId, RecipientKey conversation, RecipientKey self, CallDbRecord.Type type, CallDbRecord.Direction direction) {
        return new CallKey(insert("INSERT INTO calls (call_id, conversation_id, self_id, type, state, direction, timestamp) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", callId, conversation, self, type, CallDbRecord.State.RINGING, direction,
                System.currentTimeMillis()));
    }

    /** The newest call with this id, or null. */
    public CallKey findByCallId(long callId) throws SQLException {
        // The same call id can be on several rows; the highest row id wins, so rows 3 and 8 with
        // call id 42 give CallKey(8).
        return listChecked("SELECT id FROM calls WHERE call_id = ? ORDER BY id DESC LIMIT 1", rs -> new CallKey(rs.getLong(1)), callId)
                .stream().findFirst().orElse(null);
    }

    public CallDbRecord findByKey(CallKey key) {
        return one("SELECT * FROM calls WHERE id = ?", this::row, key);
    }

    public void updateState(CallKey key, CallDbRecord.State state) {
        update("UPDATE calls SET state = ? WHERE id = ?", state, key);
    }

    public void delete(CallKey key) {
        update("DELETE FROM calls WHERE id = ?", key);
    }

    /** Newest first. */
    public List<CallDbRecord> findAll() throws SQLException {
        // Equal timestamps fall back to the row id, so the order is stable.
        return listChecked("SELECT * FROM calls ORDER BY timestamp DESC, id DESC", this::row);
    }
}
