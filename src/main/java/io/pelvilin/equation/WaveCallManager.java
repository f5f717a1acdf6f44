/*
 * Tracks at most one call in current and drives its signalling: outgoing offers, incoming offers,
 * accepting, answers, hangups and declines. It also applies call events from the account's other
 * devices and clears the call log. State changes set both the in-memory Call.state() and the row
 * in CallData, and paths that end a call pass the stored row to manager.processCallEnded. Most
 * methods are synchronized because current and peerDevice are shared. active() drops a call whose
 * row was completed elsewhere, so most paths read the call through it rather than through current.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.whispersystems.signalservice.api.messages.calls.HangupMessage;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.SyncMessage.CallEvent;

/**
 * Call signalling for one call at a time: offers, answers and hangups go to the peer as call
 * messages, the call moves through Call.state() and its row through the call data. There is no
 * media engine, so the opaque parts of the signalling messages stay empty.
 */
public class WaveCallManager {

    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());
    /** Offers older than this (by their message timestamp) are logged as missed, not rung. */
    static final long MAX_OFFER_AGE = 120_000;
    /**
     * Used for the session-description and opaque fields of offers and answers.
     */
    private static final byte[] NO_MEDIA = new byte[0];

    private final EquationManager manager;
    private final CallData callData;
    private final UserService userService;
    /**
     * Null while no call is in progress.
     */
    private Call current;
    /** The device of the peer that offered or answered the current call; null while any device may. */
    private Integer peerDevice;

    public WaveCallManager(EquationManager manager, CallData callData, UserService userService) {
        this.manager = manager;
        this.callData = callData;
        this.userService = userService;
    }

    public synchronized void startOutgoingCall(Call call, String peerServiceId, boolean video) {
        LOG.info("Offer call " + call.getCallId() + " to " + peerServiceId);
        current = call;
        // Reset so that an answer from any peer device is taken; receivedAnswer then records the
        // device.
        peerDevice = null;
        // REMOTE_RINGING is set before sending, and hangupCall relies on it to send no hangup of
        // its own.
        call.state().set(Call.CallState.REMOTE_RINGING);
        manager.sendCallMessage(call.getRecipient(), SignalServiceCallMessage.forOffer(call.getCallId(), video, NO_MEDIA, null));
    }

    public synchronized Call handleCallOfferMessage(SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Offer offer,
            UserDbRecord sender, int deviceId, long timestamp) {
        UserRecord peer = userService.getUserRecordFromDb(sender);
        CallDbRecord.Type type = offer.getType() == SignalServiceProtos.CallMessage.Offer.Type.OFFER_VIDEO_CALL
                ? CallDbRecord.Type.VIDEO_CALL : CallDbRecord.Type.AUDIO_CALL;
        // The row is created before the busy and age checks, so offers that never ring are still
        // logged.
        CallKey key = callData.createIncomingCall(offer.getId(), sender.recipientKey(), manager.getSelf().recipient().key(), type);
        // active() may end a call whose row was completed, so a stale call does not make us busy.
        boolean busy = active() != null;
        if (busy || System.currentTimeMillis() - timestamp > MAX_OFFER_AGE) {
            LOG.info("Offer " + offer.getId() + " not rung: " + (busy ? "busy" : "too old"));
            if (busy) {
                // A busy reply goes only to the offering device and only when busy, not for old
                // offers.
                manager.sendCallMessage(peer, SignalServiceCallMessage.forBusy(offer.getId(), deviceId));
            }
            callData.updateState(key, CallDbRecord.State.MISSED);
            manager.processCallEnded(callData.findByKey(key));
            return null;
        }
        Call call = new Call(key, Call.Direction.IN, offer.getId(), peer);
        call.setType(type);
        call.state().set(Call.CallState.LOCAL_RINGING);
        current = call;
        // Remembers the offering device so the answer and any hangup target it.
        peerDevice = deviceId;
        return call;
    }

    public synchronized void acceptCall() {
        Call call = active();
        // Only a call ringing locally can be accepted; otherwise nothing is sent.
        if (call == null || call.state().get() != Call.CallState.LOCAL_RINGING) {
            LOG.warning("No ringing call to accept");
            return;
        }
        manager.sendCallMessage(call.getRecipient(), SignalServiceCallMessage.forAnswer(call.getCallId(), NO_MEDIA, peerDevice));
        callData.updateState(call.getKey(), CallDbRecord.State.ACCEPTED);
        call.state().set(Call.CallState.CONNECTED);
    }

    /**
     * The peer answered our offer on one of its devices: the call connects, and its other devices
     * are told that the call was accepted elsewhere.
     */
    public synchronized void receivedAnswer(long callId, SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Answer answer,
            SignalServiceAddress address, int deviceId) {
        Call call = active();
        // The answer must match the current call's id and that call must be outgoing; any other
        // answer is ignored.
        if (call == null || call.getCallId() != callId || call.getDirection() != Call.Direction.OUT) {
            LOG.info("Answer for call " + callId + " that is not ours (anymore)");
            return;
        }
        peerDevice = deviceId;
        callData.updateState(call.getKey(), CallDbRecord.State.ACCEPTED);
        call.state().set(Call.CallState.CONNECTED);
        // An ACCEPTED hangup carrying the answering device's id and no target device, so the
        // peer's other devices stop ringing.
        manager.sendCallMessage(call.getRecipient(), SignalServiceCallMessage.forHangup(
                new HangupMessage(callId, HangupMessage.Type.ACCEPTED, deviceId, false), true, null));
    }

    /**
     * Ends the current call. While the peer still rings, the manager has told it already;
     * otherwise a ringing incoming call is declined and a running call ended normally.
     */
    public synchronized void hangupCall() {
        // Reads current directly, without the completed-row check that active() makes.
        Call call = current;
        if (call == null) {
            LOG.info("No call to hang up");
            return;
        }
        Call.CallState state = call.state().get();
        // While the peer still rings, no hangup is sent here.
        if (state != Call.CallState.REMOTE_RINGING) {
            HangupMessage.Type type = state == Call.CallState.LOCAL_RINGING ? HangupMessage.Type.DECLINED : HangupMessage.Type.NORMAL;
            sendHangup(call, type);
        }
        // A locally ringing call ends as MISSED; every other state, REMOTE_RINGING included, ends
        // as COMPLETED.
        end(call, state == Call.CallState.LOCAL_RINGING ? CallDbRecord.State.MISSED : CallDbRecord.State.COMPLETED);
    }

    /** Declines the ringing incoming call. */
    public synchronized void ignoreCall() {
        Call call = active();
        if (call == null || call.state().get() != Call.CallState.LOCAL_RINGING) {
            LOG.info("No ringing call to ignore");
            return;
        }
        sendHangup(call, HangupMessage.Type.DECLINED);
        end(call, CallDbRecord.State.MISSED);
    }

    public void enableVideoCall(Call call, boolean enable) {
        LOG.info("Video " + (enable ? "on" : "off") + " for " + call);
        // Changes only the Call object's type; no message is sent and the row keeps its type.
        call.setType(enable ? CallDbRecord.Type.VIDEO_CALL : CallDbRecord.Type.AUDIO_CALL);
    }

    /** Opaque call messages carry group call signalling, which needs a media engine. */
    public void receivedOpaqueMessage(ServiceId.ACI aci, int deviceId, byte[] data) {
        LOG.info("Opaque call message of " + data.length + " bytes from " + aci + "." + deviceId + " ignored: no group calls");
    }

    public synchronized void handleReceivedIceCandidates(int deviceId, List<SignalServiceProtos.CallMessage.IceUpdate> updates) {
        Call call = active();
        // ICE updates are only counted and logged; with no active call the count is 0.
        long matching = updates.stream().filter(u -> call != null && u.getId() == call.getCallId()).count();
        LOG.info("Got " + updates.size() + " ice candidates from device " + deviceId + ", " + matching + " for the current call");
    }

    /** A call handled on another own device: its row follows, and a local ringing copy stops. */
    public synchronized void processCallEvent(CallEvent event) throws IOException {
        CallKey key = findByCallId(event.getId());
        // DELETE removes the row if one exists and leaves current untouched.
        if (event.getEvent() == CallEvent.Event.DELETE) {
            if (key != null) {
                callData.delete(key);
            }
            return;
        }
        CallDbRecord.State state = switch (event.getEvent()) {
            // ACCEPTED maps to COMPLETED and NOT_ACCEPTED to MISSED; any other event returns below
            // without changes.
            case ACCEPTED -> CallDbRecord.State.COMPLETED;
            case NOT_ACCEPTED -> CallDbRecord.State.MISSED;
            default -> null;
        };
        if (state == null) {
            LOG.info("Call event " + event.getEvent() + " for " + event.getId() + " needs no change");
            return;
        }
        if (key == null) {
            // The conversation id must be a 16-byte ACI of a known user; otherwise no row can be
            // made.
            Optional<UserDbRecord> peer = event.getConversationId().size() == 16
                    ? userService.getDbUserByAci(ServiceId.ACI.from(uuid(event.getConversationId().toByteArray()))) : Optional.empty();
            if (peer.isEmpty()) {
                LOG.info("Call event for an unknown conversation");
                return;
            }
            CallDbRecord.Type type = event.getType() == CallEvent.Type.VIDEO_CALL ? CallDbRecord.Type.VIDEO_CALL : CallDbRecord.Type.AUDIO_CALL;
            // The new row takes its direction and type from the event.
            key = event.getDirection() == CallEvent.Direction.OUTGOING
                    ? callData.createOutgoingCall(event.getId(), peer.get().recipientKey(), manager.getSelf().recipient().key(), type)
                    : callData.createIncomingCall(event.getId(), peer.get().recipientKey(), manager.getSelf().recipient().key(), type);
        }
        // A local copy of the same call is ended without sending a hangup, since another device
        // handled it.
        if (current != null && current.getCallId() == event.getId()) {
            current.state().set(Call.CallState.ENDED);
            current = null;
        }
        callData.updateState(key, state);
        manager.processCallEnded(callData.findByKey(key));
    }

    /** CLEAR removes the calls up to the event's time; read marks are not kept for calls. */
    public void processCallLogEvent(SignalServiceProtos.SyncMessage.CallLogEvent event) throws IOException {
        if (event.getType() != SignalServiceProtos.SyncMessage.CallLogEvent.Type.CLEAR) {
            LOG.info("Call log event " + event.getType() + " ignored");
            return;
        }
        try {
            for (CallDbRecord call : callData.findAll()) {
                // The boundary is inclusive: calls stamped exactly at the event time are deleted
                // too.
                if (call.timestamp() <= event.getTimestamp()) {
                    callData.delete(call.key());
                }
            }
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * The current call, or null. A call whose row was completed meanwhile (the peer hung up, see
     * EquationManager.handleHangupMessage) ends here.
     */
    synchronized Call active() {
        // Reads the row on every call; only a COMPLETED row ends the call, so a MISSED row leaves
        // it in place.
        if (current != null && callData.findByKey(current.getKey()).state() == CallDbRecord.State.COMPLETED) {
            current.state().set(Call.CallState.ENDED);
            manager.processCallEnded(callData.findByKey(current.getKey()));
            current = null;
        }
        return current;
    }

    private void sendHangup(Call call, HangupMessage.Type type) {
        // Carries our own device id and targets peerDevice, which is null for an outgoing call not
        // yet answered.
        manager.sendCallMessage(call.getRecipient(), SignalServiceCallMessage.forHangup(
                new HangupMessage(call.getCallId(), type, manager.localDeviceId, false), true, peerDevice));
    }

    private void end(Call call, CallDbRecord.State state) {
        // The row is updated first, so processCallEnded receives the final state.
        callData.updateState(call.getKey(), state);
        call.state().set(Call.CallState.ENDED);
        current = null;
        manager.processCallEnded(callData.findByKey(call.getKey()));
    }

    private CallKey findByCallId(long callId) throws IOException {
        try {
            // SQLException is wrapped so callers handle only IOException.
            return callData.findByCallId(callId);
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    private static UUID uuid(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        // The first 8 bytes form the most significant half, read big-endian.
        return new UUID(bb.getLong(), bb.getLong());
    }
}
