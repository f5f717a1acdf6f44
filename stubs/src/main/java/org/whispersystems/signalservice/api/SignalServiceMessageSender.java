// Stand-in for the service library's message sender: wraps each Content in an Envelope and queues it on the stand-in server.
package org.whispersystems.signalservice.api;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.StandInServer;
import com.google.protobuf.ByteString;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEditMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceStoryMessage;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

public class SignalServiceMessageSender {

    private final NetworkAPI network;
    private final SignalServiceAccountDataStore store;
    private final StandInServer server = StandInServer.get();

    public SignalServiceMessageSender(NetworkAPI network, SignalServiceAccountDataStore store) {
        this.network = network;
        this.store = store;
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress to, SignalServiceDataMessage message) throws IOException, UntrustedIdentityException {
        SendMessageResult result = send(to, Content.newBuilder().setDataMessage(message.toProto()).build(), message.getTimestamp(), null, false);
        transcript(SyncMessage.Sent.newBuilder().setDestinationServiceId(to.getIdentifier()).setMessage(message.toProto()), message.getTimestamp());
        return result;
    }

    public List<SendMessageResult> sendGroupDataMessage(List<SignalServiceAddress> to, SignalServiceDataMessage message) throws IOException, UntrustedIdentityException {
        List<SendMessageResult> results = sendAll(to, Content.newBuilder().setDataMessage(message.toProto()).build(), message.getTimestamp(), false);
        transcript(SyncMessage.Sent.newBuilder().setMessage(message.toProto()), message.getTimestamp());
        return results;
    }

    public SendMessageResult sendEdit(SignalServiceAddress to, SignalServiceEditMessage edit) throws IOException, UntrustedIdentityException {
        long timestamp = edit.dataMessage().getTimestamp();
        SendMessageResult result = send(to, Content.newBuilder().setEditMessage(edit.toProto()).build(), timestamp, null, false);
        transcript(SyncMessage.Sent.newBuilder().setDestinationServiceId(to.getIdentifier()).setEditMessage(edit.toProto()), timestamp);
        return result;
    }

    public List<SendMessageResult> sendStory(List<SignalServiceAddress> to, SignalServiceStoryMessage story) throws IOException, UntrustedIdentityException {
        return sendAll(to, Content.newBuilder().setStoryMessage(story.toProto()).build(), System.currentTimeMillis(), true);
    }

    public void sendSyncMessage(SignalServiceSyncMessage message) throws IOException, UntrustedIdentityException {
        queue(network.account().aci, Content.newBuilder().setSyncMessage(message.toProto()).build(), System.currentTimeMillis(), null, false);
    }

    /**
     * The unidentified access pair is ignored in this stub; the library uses it to send the
     * message sealed-sender.
     */
    public SendMessageResult sendCallMessage(SignalServiceAddress to, Optional<UnidentifiedAccessPair> access, SignalServiceCallMessage message)
            throws IOException, UntrustedIdentityException {
        Content content = Content.newBuilder().setCallMessage(message.toProto()).build();
        return send(to, content, System.currentTimeMillis(), message.getDestinationDeviceId().orElse(null), false);
    }

    public SendMessageResult sendReceipt(SignalServiceAddress to, ReceiptMessage.Type type, List<Long> timestamps) throws IOException, UntrustedIdentityException {
        Content content = Content.newBuilder().setReceiptMessage(ReceiptMessage.newBuilder().setType(type).addAllTimestamp(timestamps)).build();
        return send(to, content, System.currentTimeMillis(), null, false);
    }

    public SendMessageResult sendTyping(SignalServiceAddress to, boolean started, Optional<byte[]> groupId) throws IOException, UntrustedIdentityException {
        long now = System.currentTimeMillis();
        TypingMessage.Builder t = TypingMessage.newBuilder().setTimestamp(now)
                .setAction(started ? TypingMessage.Action.STARTED : TypingMessage.Action.STOPPED);
        groupId.ifPresent(g -> t.setGroupId(ByteString.copyFrom(g)));
        return send(to, Content.newBuilder().setTypingMessage(t).build(), now, null, false);
    }

    /**
     * The access argument is ignored here, as with every send in this stub.
     */
    public SendMessageResult sendNullMessage(SignalServiceAddress to, Optional<?> access) throws IOException, UntrustedIdentityException {
        return send(to, Content.newBuilder().setNullMessage(NullMessage.getDefaultInstance()).build(), System.currentTimeMillis(), null, false);
    }

    public SendMessageResult sendRetryReceipt(SignalServiceAddress to, Optional<UnidentifiedAccessPair> access, Optional<byte[]> groupId,
                                              DecryptionErrorMessage error) throws IOException, UntrustedIdentityException {
        Content content = Content.newBuilder().setDecryptionErrorMessage(ByteString.copyFrom(error.serialize())).build();
        return send(to, content, System.currentTimeMillis(), null, false);
    }

    public void processSenderKeyDistributionMessage(SignalProtocolAddress sender, SenderKeyDistributionMessage message) {
        if (store != null) new GroupSessionBuilder(store).process(sender, message);
    }

    private List<SendMessageResult> sendAll(List<SignalServiceAddress> to, Content content, long timestamp, boolean story) throws IOException {
        List<SendMessageResult> results = new ArrayList<>();
        for (SignalServiceAddress address : to) results.add(send(address, content, timestamp, null, story));
        return results;
    }

    private SendMessageResult send(SignalServiceAddress to, Content content, long timestamp, Integer deviceId, boolean story) throws IOException {
        return new SendMessageResult(to, !queue(to.getIdentifier(), content, timestamp, deviceId, story));
    }

    private void transcript(SyncMessage.Sent.Builder sent, long timestamp) throws IOException {
        sent.setTimestamp(timestamp).setExpirationStartTimestamp(System.currentTimeMillis());
        queue(network.account().aci, Content.newBuilder().setSyncMessage(SyncMessage.newBuilder().setSent(sent)).build(), timestamp, null, false);
    }

    /** Queues the content for every device of the destination (or the one given) but the sending one; false if the destination is unknown. */
    private boolean queue(String to, Content content, long timestamp, Integer deviceId, boolean story) throws IOException {
        StandInServer.Account me = network.account(), them = server.account(to);
        if (them == null) return false;
        int ownDevice = network.getCredentials().getDeviceId();
        for (int d : List.copyOf(them.devices.keySet())) {
            if ((deviceId == null || deviceId == d) && !(them == me && d == ownDevice)) {
                server.enqueue(to, d, envelope(me, to, content, timestamp, story));
            }
        }
        return true;
    }

    private Envelope envelope(StandInServer.Account me, String destination, Content content, long timestamp, boolean story) {
        // The Content is stored unencrypted even though the envelope type says CIPHERTEXT; the
        // library encrypts each copy with the Signal session of the destination device before
        // sending it.
        return Envelope.newBuilder().setType(Envelope.Type.CIPHERTEXT).setSourceServiceId(me.aci)
                .setSourceDevice(network.getCredentials().getDeviceId()).setDestinationServiceId(destination)
                .setTimestamp(timestamp).setServerTimestamp(System.currentTimeMillis()).setContent(content.toByteString())
                .setServerGuid(UUID.randomUUID().toString()).setStory(story).build();
    }
}
