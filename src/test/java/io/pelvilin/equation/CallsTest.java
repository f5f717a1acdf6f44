package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.snl.StandInServer;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Call;
import java.util.List;
import java.util.Set;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class CallsTest {

    @Test // offer, answer, hangup, ignore and hangup message between two accounts; the peer's hangup ends the call; history on both sides
    void calls() throws Exception {
        Recorder ra = new Recorder(), rb = new Recorder();
        EquationManager a = registered(ra), b = registered(rb);
        String aAci = a.getSqliteStorageBean().account().getAci().toString();
        b.acceptCall();
        // With no call pending, acceptCall sends nothing to a, so a's server queue is still empty.
        assertEquals(0, StandInServer.get().sentTo(aAci).size());
        Call call = a.startOutgoingCall(contact(a, b), false);
        Call incoming = rb.await("gotCallUpdate");
        assertEquals(Call.CallState.LOCAL_RINGING, incoming.state().get());
        CompletableFuture<Object> connected = new CompletableFuture<>();
        call.state().addListener((o, was, now) -> { if (now == Call.CallState.CONNECTED) connected.complete(now); });
        b.acceptCall();
        assertEquals(call.getCallId(), ra.<Call>await("gotCallUpdate").getCallId());
        connected.get(9, java.util.concurrent.TimeUnit.SECONDS);
        a.hangupCall(call);
        // A null gotCallUpdate at b is how the end of the call shows; the call record follows it.
        rb.await("gotCallUpdate", Objects::isNull);
        rb.await("gotCallRecord", (CallRecord r) -> r.callId() == call.getCallId());
        assertEquals(Call.CallState.ENDED, incoming.state().get());
        Call video = a.startOutgoingCall(contact(a, b), true);
        assertEquals(CallDbRecord.Type.VIDEO_CALL, rb.<Call>await("gotCallUpdate").getType());
        a.enableVideoCall(video, false);
        assertEquals(CallDbRecord.Type.AUDIO_CALL, video.getType());
        b.ignoreCall();
        ra.await("gotCallUpdate", Objects::isNull);
        ra.await("gotCallRecord", (CallRecord r) -> r.callId() == video.getCallId());
        assertEquals(Call.CallState.ENDED, video.state().get());
        Call third = a.startOutgoingCall(contact(a, b), false);
        rb.await("gotCallUpdate", Objects::nonNull);
        a.sendCallHangupMessage(third);
        rb.await("gotCallUpdate", Objects::isNull);
        List<Long> ids = List.of(call.getCallId(), video.getCallId(), third.getCallId());
        for (EquationManager m : List.of(a, b)) {
            assertEquals(Set.copyOf(ids), Set.copyOf(m.getAllCalls().stream().map(CallRecord::callId).toList()));
        }
        // The ignored video call is stored as MISSED on the side that ignored it.
        assertEquals(CallDbRecord.State.MISSED, b.getAllCalls().stream().filter(r -> r.callId() == video.getCallId()).findFirst().get().state());
    }
}
