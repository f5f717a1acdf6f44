// Stand-in for the service library's call signalling message, built into the wire CallMessage.
package org.whispersystems.signalservice.api.messages.calls;

import com.google.protobuf.ByteString;
import java.util.Optional;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.CallMessage;

public class SignalServiceCallMessage {

    private final CallMessage proto;

    private SignalServiceCallMessage(CallMessage.Builder b, Integer destinationDeviceId) {
        if (destinationDeviceId != null) b.setDestinationDeviceId(destinationDeviceId);
        this.proto = b.build();
    }

    public static SignalServiceCallMessage forOffer(long id, boolean video, byte[] opaque, Integer destinationDeviceId) {
        return new SignalServiceCallMessage(CallMessage.newBuilder().setOffer(CallMessage.Offer.newBuilder().setId(id)
                .setType(video ? CallMessage.Offer.Type.OFFER_VIDEO_CALL : CallMessage.Offer.Type.OFFER_AUDIO_CALL)
                .setOpaque(ByteString.copyFrom(opaque))), destinationDeviceId);
    }

    public static SignalServiceCallMessage forAnswer(long id, byte[] opaque, Integer destinationDeviceId) {
        return new SignalServiceCallMessage(CallMessage.newBuilder().setAnswer(CallMessage.Answer.newBuilder().setId(id)
                .setOpaque(ByteString.copyFrom(opaque))), destinationDeviceId);
    }

    public static SignalServiceCallMessage forBusy(long id, Integer destinationDeviceId) {
        return new SignalServiceCallMessage(CallMessage.newBuilder().setBusy(CallMessage.Busy.newBuilder().setId(id)), destinationDeviceId);
    }

    /**
     * The multiRing flag is ignored in this stub, unlike the service library, which keeps it on
     * the call message it sends.
     */
    public static SignalServiceCallMessage forHangup(HangupMessage h, boolean multiRing, Integer destinationDeviceId) {
        return new SignalServiceCallMessage(CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder().setId(h.id())
                .setType(CallMessage.Hangup.Type.valueOf("HANGUP_" + h.type().name())).setDeviceId(h.deviceId())), destinationDeviceId);
    }

    public Optional<Integer> getDestinationDeviceId() {
        return proto.hasDestinationDeviceId() ? Optional.of(proto.getDestinationDeviceId()) : Optional.empty();
    }

    public CallMessage toProto() {
        return proto;
    }
}
