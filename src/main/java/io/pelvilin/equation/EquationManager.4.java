package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolInvalidMessageException;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.SignalServiceMessageReceiver;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipher;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.SignalSessionBuilder;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.messages.calls.HangupMessage;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.ServiceIdType;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.UnregisteredUserException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

public class EquationManager implements EquationAPI, IncomingSignalAPI {
 
    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());
 
    private WaveStore aciStore;
    private WaveStore pniStore;

    private final SqliteStorageBean sqliteStorageBean;

    SignalServiceDataStore signalServiceDataStore;
    private CredentialsProvider credentialsProvider;

    private final LockImpl lock;

    MessagingClient messageListener;

    public SignalServiceMessageSender sender;

    private SignalServiceAddress mySignalServiceAddress;

    AccountManager legacyAccountManager;
    public SignalServiceAccountManager accountManager;
    
    private WaveCallManager waveCallManager;
    private final UserService userService;
    private SignalBridge signalBridge;

    int localDeviceId;

    void handleNewDevice(int missingDeviceId) throws IOException {

        String myUuid = this.aciStore.getMyUuid();
        try {

            LOG.info("Handle new device " + missingDeviceId);
            // Fetches the prekey bundle for our own address at the new device id. The session is
            // then stored in the ACI store under our own UUID, so later sends to ourselves include
            // that device.
            PreKeyBundle preKey = legacyAccountManager.getSocket().getPreKey(mySignalServiceAddress, missingDeviceId);
            SignalSessionBuilder sessionBuilder = new SignalSessionBuilder(lock, new SessionBuilder(aciStore, new SignalProtocolAddress(myUuid, missingDeviceId)));
            sessionBuilder.process(preKey);
            LOG.info("Handled new device " + missingDeviceId);
        } catch (UnregisteredUserException ure) {
            LOG.log(Level.INFO, "Could not get a prekey for an unregistered user (stale device?) ");
            throw new IOException(ure);
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException e) {
            LOG.log(Level.SEVERE, "Untrusted identity key!", e);
            throw new IOException(e);
        } catch (InvalidKeyException ex) {
            LOG.log(Level.SEVERE, "InvalidKey!", ex);
            throw new IOException(ex);
        }
    }




    public WaveStore getWaveStore() {
        return aciStore;
    }




    public SignalServiceConfiguration getSignalServiceConfiguration() {
        return signalBridge.getSignalServiceConfiguration();
    }




    /**
     * ACI keys are registered first. If that throws, PNI keys are not generated or uploaded.
     */
    private void generateAndRegisterKeys() throws IOException {
        // Generate new keys for ACI and PNI
        generateAndRegisterKeysForType(ServiceIdType.ACI, aciStore);
        generateAndRegisterKeysForType(ServiceIdType.PNI, pniStore);
    }

    private void generateAndRegisterKeysForType(ServiceIdType type, WaveStore myWaveStore) throws IOException {
        KeyUtil keyUtil = new KeyUtil(myWaveStore);
        IdentityKeyPair identityKeypair = myWaveStore.getIdentityKeyPair();

        LOG.info("Generate signedPrekey and prekeys for " + type);
        SignedPreKeyRecord signedPreKey = keyUtil.generateSignedPreKey(identityKeypair, true);
        // 100 one-time prekeys are uploaded per identity type, together with one signed prekey.
        List<PreKeyRecord> records = keyUtil.generatePreKeys(100);

        // Sets SignedPrekey and Prekeys
        accountManager.setPreKeys(type, identityKeypair.getPublicKey() , signedPreKey, records);
        LOG.fine("Finished generateAndRegisterKeys");
    }

    private SignalServiceMessageReceiver createMessageReceiver() throws IOException {
        LOG.fine("createMessageReceiver on " + Thread.currentThread());
        return signalBridge.createMessageReceiver();
   }

    private SignalServiceMessageSender createMessageSender(SignalServiceMessageReceiver receiver) throws IOException {
        return signalBridge.createMessageSender(receiver);
    }

    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        // A message without a group context gives an empty result rather than a lookup.
        if (groupContextV2 != null) {
            return getGroupByMasterKey(groupContextV2.getMasterKey().toByteArray()).map(GroupRecord::recipient);
        }
        return Optional.empty();
    }

    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        try {
            LOG.info("We need to create a new GroupRecipient");
            GroupRecord groupRecord = retrieveGroupFromMasterKeyBytes(groupContextV2.getMasterKey().toByteArray());
            LOG.info("Created a group: " + groupRecord);
            return groupRecord.recipient();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope sse) throws Exception {
        // The cipher decrypts into the ACI store only, even though the destination checks below
        // also accept our PNI.
        SignalServiceCipher cipher = new SignalServiceCipher(mySignalServiceAddress, localDeviceId, aciStore, new LockImpl(), SignalBridge.getCertificateValidator());
        ServiceId.ACI aci = credentialsProvider.getAci();
        ServiceId.PNI pni = credentialsProvider.getPni();


        // Stays null on every caught exception path and on the early returns below, so callers
        // must treat null as "nothing to process".
        SignalServiceCipherResult answer = null;
        int myHash = Objects.hashCode(sse);
        try {
            int bl = sse.getContent().length;
            LOG.info("I need to decrypt envelope " + myHash + " with " + bl + " bytes and ts = " + sse.getTimestamp());

            SignalServiceProtos.Envelope envelope = sse.getEnvelope();
            ServiceId destination = envelope.hasDestinationServiceId() ? ServiceId.parseOrNull(envelope.getDestinationServiceId()) : null;
            LOG.info("DESTID = " + destination + " and aci = " + credentialsProvider.getAci());
            // parseOrNull also yields null for an unparsable destination, so a malformed id is
            // dropped the same way as a missing one.
            if (destination == null) {
                LOG.log(Level.SEVERE, "Got envelope without destination address, ignore!");
                return null;
            } else if (!aci.equals(destination) && !pni.equals(destination)) {
                LOG.log(Level.SEVERE, " Got envelope with destination that is not us: " + destination);
                return null;
            }

            // Envelopes addressed to our PNI that name a source are dropped here without being
            // decrypted.
            if (pni.equals(destination) && envelope.hasSourceServiceId()) {
                LOG.info("Received a message at our PNI. Marking as needing a PNI signature");
                LOG.log(Level.SEVERE, "NOT SUPPORTED!");
                return null;
            } 


            answer = cipher.decrypt(sse.getEnvelope(), sse.getServerDeliveredTimestamp());
            
            // The sender key distribution is handled only after a successful decrypt, and it is
            // stored against our ACI even when the envelope reached us some other way.
            if (answer.getContent().hasSenderKeyDistributionMessage()) {
                handleSenderKeyDistributionMessage(envelope, answer.getMetadata().getSourceServiceId(),answer.getMetadata().getSourceDeviceId(), new SenderKeyDistributionMessage(answer.getContent().getSenderKeyDistributionMessage().toByteArray()), this.signalServiceDataStore.aci());
            }

            
            LOG.info("Decryption done.");
        } catch (ProtocolNoSessionException e) {
            try {
                e.printStackTrace();
                handleRetryReceiptMessage(sse, e);
            } catch (Exception ex2) {
                LOG.log(Level.SEVERE, "Giving up, got exception trying to generate retryrecepipt", ex2);
            }
        } catch (ProtocolInvalidMessageException pime) {
            handleProtocolInvalidMessage(pime);
        } catch (ProtocolDuplicateMessageException pdme) {
            // A duplicate exception is thrown when a message is received more than once.
            // We log it but otherwise ignore it.
            LOG.warning("We got a duplicate message, ignore this message. " + pdme);
        }
        LOG.finer("mydecrypt will return " + answer);

        return answer;
    }


    /**
     * Keyed by sender plus "_" plus device id, for example a sender UUID followed by "_2". The
     * value is the wall-clock millis of the last null message sent to that pair.
     */
    Map<String, Long> nullSent = new HashMap<>();

    void handleProtocolInvalidMessage(ProtocolInvalidMessageException pime) throws IOException, UntrustedIdentityException {

        String psender = pime.getSender();
        int device = pime.getSenderDevice();
        String combined = psender + "_" + device;
        LOG.info("Handling protocolinvalidmessageexception, sender = " + psender + " and device = " + device);
        LOG.info("Reason: " + pime.getMessage());
        Long lastSent = nullSent.get(combined);
        // A sender and device with no entry get Long.MAX_VALUE, so the first failure from them
        // always passes the throttle below.
        long elapsed = lastSent == null ? Long.MAX_VALUE : System.currentTimeMillis() - lastSent;
        LOG.info("Did we send a null message before to " + psender + "? " + lastSent + " hence elapsed = " + elapsed);
        // At most one null message per sender and device per 60 * 1_000 = 60000 ms. A second
        // failure 30000 ms after the first is dropped here, before the session is archived again.
        if (elapsed < (60 * 1_000)) {
            LOG.severe("It's been less than 1 minute, don't send null message again");
            return;
        }
        pime.printStackTrace();
        SignalProtocolAddress sourceAddress = new SignalProtocolAddress(psender, device);
        // The session is archived before the null message goes out, so the send does not reuse the
        // session that just failed to decrypt.
        aciStore.archiveSession(sourceAddress);
        LOG.info("Archived session");
        // psender must be a UUID string. Otherwise UUID.fromString throws after the session is
        // already archived and before any timestamp is recorded.
        SignalServiceAddress destAddress = new SignalServiceAddress(ServiceId.ACI.from(UUID.fromString(psender)));
        LOG.info("Send Null Message to " + destAddress);
        // The timestamp is recorded before sending, so a send that throws still blocks a retry for
        // the next minute.
        nullSent.put(combined, System.currentTimeMillis());
        sender.sendNullMessage(destAddress, Optional.empty());
        LOG.info("Send Null Message done");
    }

    void handleRetryReceiptMessage(SignalServiceEnvelope envelope, ProtocolNoSessionException protocolException) {
        try {
            LOG.info("Create a retryReceipt msg for msg with timestamp " + envelope.getTimestamp());
            Thread.dumpStack();
            Optional<byte[]> groupId = protocolException.getGroupId();
            int senderDevice = protocolException.getSenderDevice();

            SenderCertificate senderCertificate = protocolException.getUnidentifiedSenderMessageContent().get().getSenderCertificate();
            ServiceId serviceId = ServiceId.ACI.fromLibSignal(senderCertificate.getSenderAci());
            SignalServiceAddress addy =  new SignalServiceAddress(serviceId);
            Optional<UnidentifiedAccessPair> unidentifiedAccess = Optional.empty();
            // get access key from recipient
            UserDbRecord user = this.sqliteStorageBean.getUserData().getUserForServiceId(serviceId);
            UserDbRecord self = this.sqliteStorageBean.getUserCache().getSelf();
            // The access pair combines the sender's sealed-sender mode and profile key with our
            // own profile key.
            unidentifiedAccess = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), self.profileKey()));

            byte[] originalContent;
            int envelopeType;

            if (protocolException.getUnidentifiedSenderMessageContent().isPresent()) {
                originalContent = protocolException.getUnidentifiedSenderMessageContent().get().getContent();
                envelopeType    = protocolException.getUnidentifiedSenderMessageContent().get().getType();
            } else {
                originalContent = envelope.getContent();
                envelopeType    = envelopeTypeToCiphertextMessageType(envelope.getType());
            }

            // The error message carries the original ciphertext, its type, the envelope timestamp
            // and the sender device, which together identify the message the sender should resend.
            DecryptionErrorMessage errorMessage = DecryptionErrorMessage.forOriginalMessage(originalContent, envelopeType, envelope.getTimestamp(), senderDevice);

            sender.sendRetryReceipt(addy, unidentifiedAccess, groupId, errorMessage);
            LOG.info("Done creating a retryReceipt msg for msg to " + serviceId + " with timestamp " + envelope.getTimestamp());
        } catch (InvalidCertificateException | InvalidInputException | IOException | UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } 

    }
    
    /**
     * Parts are handled in a fixed order: opaque, offer, answer, hangup, ICE. If one part throws,
     * the remaining parts are skipped, but the error never reaches the caller.
     */
    public void processCallMessage(SignalServiceProtos.Content content, UserDbRecord sender, int senderDeviceId, long timestamp) {
        SignalServiceProtos.CallMessage callMessage = content.getCallMessage();
        LOG.info("we got a callmsg, Content = " + content + " and callmessage = " + callMessage);


        try {
            if (callMessage.hasOpaque()) {
                handleCallOpaqueMessage(sender.aci(), senderDeviceId, callMessage.getOpaque());
            }
            if (callMessage.hasOffer()) {
                handleCallOfferMessage(content, callMessage.getOffer(), sender, senderDeviceId, timestamp);
            }
            if (callMessage.hasAnswer()) {
                handleCallAnswerMessage(content, callMessage.getAnswer(), sender, senderDeviceId);
            }
            if (callMessage.hasHangup()) {
                handleHangupMessage(callMessage.getHangup(), timestamp);
            }
            if (!callMessage.getIceUpdateList().isEmpty()) {
                handleIceMessages(content, callMessage.getIceUpdateList(), senderDeviceId);
            }
        } catch ( Throwable t) {
            LOG.log(Level.SEVERE, "Error processing callmessage. We ignore and proceed", t);
        }
	    LOG.info("Handled callmsg");
    }

    private void handleCallOpaqueMessage(ServiceId.ACI aci, int senderDeviceId, SignalServiceProtos.CallMessage.Opaque omsg) {
        LOG.info("handle opaque message from " + aci);
        waveCallManager.receivedOpaqueMessage(aci, senderDeviceId, omsg.getData().toByteArray());
        LOG.info("handled opaque call.");
    }

    // Handle incoming callofferMsg

    private void handleCallOfferMessage(SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Offer message, UserDbRecord dbSender, int senderDeviceId, long timestamp) {
        Call call = waveCallManager.handleCallOfferMessage(content, message, dbSender, senderDeviceId, timestamp);

        if (call != null) {
            messageListener.gotCallUpdate(call);
        } else {
            LOG.info("No call created, offer is ignored.");
        }
    }

    // Handle incoming call answer
    private void handleCallAnswerMessage(SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Answer message, UserDbRecord dbSender, int senderDeviceId) {
        long callId = message.getId();

        UserRecord sender = this.userService.getUserRecordFromDb(dbSender);
        // Throws if the user has no service id. The catch in processCallMessage then logs it.
        ServiceId senderId = sender.getServiceId().get();
        SignalServiceAddress senderAddress = new SignalServiceAddress(senderId);

        try {
            CallKey callKey = sqliteStorageBean.getCallData().findByCallId(callId);
            // An answer only arrives for a call we placed, so the call is rebuilt as outgoing.
            Call call = new Call(callKey, Call.Direction.OUT, callId, sender);

            messageListener.gotCallUpdate(call);
            waveCallManager.receivedAnswer(callId, content, message, senderAddress, senderDeviceId);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            // Wrapped as unchecked so it can cross the handler signature. processCallMessage
            // catches it and only logs it.
            throw new IllegalArgumentException(ex);
        } 

    }

    // Handle incoming hangup message
    private void handleHangupMessage(SignalServiceProtos.CallMessage.Hangup hm, long timestamp) {
        LOG.info("[CLEAN] Hangup message received, type = " + hm.getType() + ", devid = " + hm.getDeviceId() + " and id = " + hm.getId());
        
        // A HANGUP_ACCEPTED naming our own device id reports our own accept, so the local call
        // must keep running.
        if (hm.getType() == SignalServiceProtos.CallMessage.Hangup.Type.HANGUP_ACCEPTED) {
            int deviceId = hm.getDeviceId();
            LOG.info("Hangup because accepted on other device: " + deviceId);
            if (deviceId == localDeviceId) {
                LOG.info("Doh, that's us. Ignore hangup.");
                return;
            }
        }
     
        try {
            CallKey callKey = sqliteStorageBean.getCallData().findByCallId(hm.getId());
            // An unknown call id changes nothing in storage, but the null call update below is
            // still sent.
            if (callKey != null) {
                sqliteStorageBean.getCallData().updateState(callKey, CallDbRecord.State.COMPLETED);
                // Only declined and normal hangups leave a missed-call entry. Its video or audio
                // variant follows the stored call type.
                if (hm.getType() == SignalServiceProtos.CallMessage.Hangup.Type.HANGUP_DECLINED || hm.getType() == SignalServiceProtos.CallMessage.Hangup.Type.HANGUP_NORMAL) {
                    CallDbRecord callRecord = (CallDbRecord) sqliteStorageBean.getCallData().findByKey(callKey);
                    RecipientKey key = callRecord.conversationRecipient().key();
                    InfoMessage infoMessage = CallDbRecord.Type.VIDEO_CALL.equals(callRecord.type()) ? 
                        new InfoMessage(InfoMessage.Type.INFO_CALL_MISSED_INCOMING_VIDEO_CALL, new String[0]) :
                        new InfoMessage(InfoMessage.Type.INFO_CALL_MISSED_INCOMING_AUDIO_CALL, new String[0]);
                    InsertMessageRequest imr = createInfoMessageRequest(infoMessage,key,timestamp);
                    MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(imr);

                    MessageRecord messageRecord = getMessageRecordFromDb((MessageDbRecord) this.sqliteStorageBean.getMessageData().findByKey(messageKey));
                    messageListener.gotMessageRecord(messageRecord);
                }
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } 

        // Reached for every hangup except an ignored self-accept or a database failure. The
        // listener receives null rather than a Call.
        messageListener.gotCallUpdate(null);
    }

    private void handleIceMessages(SignalServiceProtos.Content content, List<SignalServiceProtos.CallMessage.IceUpdate> icemessages, int senderDeviceId) {
        // Null is logged with a fresh exception for its stack trace and then skipped, so the
        // caller continues.
        if (icemessages == null) {
            LOG.log(Level.SEVERE, "Null icemessages, should be fatal!", new NullPointerException());
            return;
        }
           
        LOG.info("We will handle  " + icemessages.size() + " received iceMessages");


        waveCallManager.handleReceivedIceCandidates(senderDeviceId, icemessages);
        LOG.info("Handled receivedIceMessage");
    }



    // ACTIONS ON CALLS
    @Override
    public void acceptCall() {
        waveCallManager.acceptCall();
    }

    @Override
    public void hangupCall(Call call) {
        Call.CallState status = call.state().get();
        LOG.info("WaveManager is asked to hangup a call with status " + status);
        // A hangup message goes to the peer only while it is still ringing remotely. In every
        // other state, teardown is left to waveCallManager.hangupCall.
        if (status == Call.CallState.REMOTE_RINGING) {
            // The device id is 0 and the trailing flag is false.
            HangupMessage msg = new HangupMessage(call.getCallId(), HangupMessage.Type.NORMAL, 0, false);
            sendCallMessage(call.getRecipient(), SignalServiceCallMessage.forHangup(msg, true, null));
        } 
        // The stored call is marked COMPLETED before the call manager tears the call down. A
        // missing record is skipped silently.
        try {
            CallKey callKey = sqliteStorageBean.getCallData().findByCallId(call.getCallId());
            if (callKey != null) {
                sqliteStorageBean.getCallData().updateState(callKey, CallDbRecord.State.COMPLETED);
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } 

        waveCallManager.hangupCall();
    }

    @Override
    public void ignoreCall() {
        waveCallManager.ignoreCall();
    }

}
