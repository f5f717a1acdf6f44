/*
 * Connects the manager to the Signal service. A shared network API and push socket are built at
 * construction; the message sender and receiver are created lazily by ensureConnected, dropped by
 * reset, and the sender is also handed to the manager. startListening runs a daemon loop that
 * reads envelopes, has the manager decrypt them and passes each result to the content processor.
 * Registration is split into requesting a code and confirming it, with the number held in between.
 * Outgoing sends resolve a conversation to addresses, upload attachments, store the outgoing row
 * and then send; sync messages mirror actions to the own other devices.
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.Response;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.sticker.StickerPackKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.StorageManager;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.SignalServiceMessageReceiver;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachment;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEditMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.messages.SignalServiceStoryMessage;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.push.DistributionId;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.ServiceIdType;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.VerifyAccountResponse;

/**
 * The manager's link to the Signal service. It owns the network layer, connects the message
 * sender (handed to the manager) and receiver, runs the receive loop, and sends what the manager
 * asks for after storing what the client will read back.
 */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());

    public static final String SIGNAL_USER_AGENT = "Signal-Desktop/6.46.0 Linux";

    /** Sender certificates are checked against this root; the stand-in cipher does not verify them. */
    private static final CertificateValidator CERTIFICATE_VALIDATOR = new CertificateValidator(Curve.generateKeyPair().getPublicKey());

    /**
     * Read timeout in milliseconds passed to every receive call; after each read the loop goes
     * around and rechecks whether it is still the current receive thread.
     */
    private static final long READ_TIMEOUT_MS = 5_000;

    private final EquationManager manager;
    private final SignalServiceDataStore dataStore;
    private final StoryService storyService;
    private final SignalServiceConfiguration configuration = new SignalServiceConfiguration();
    private final NetworkAPI networkAPI;
    private final PushServiceSocket socket;
    private final MessageContentProcessor processor;
    private MessagingClient listener;
    private SignalServiceMessageReceiver receiver;
    private SignalServiceMessageSender sender;
    /**
     * Volatile because reset and the authorization failure path clear it from other threads, while
     * the receive loop compares itself with it on every pass.
     */
    private volatile Thread receiveThread;
    /** The number being registered, between registerAccount and confirmRegistrationCode. */
    private String registrationNumber;

    public SignalBridge(EquationManager manager, Map<String, Object> config, SignalServiceDataStore dataStore,
            StoryService storyService, UserService userService) {
        this.manager = manager;
        this.dataStore = dataStore;
        this.storyService = storyService;
        // The credentials come from the ACI store, so dataStore.aci() must be a WaveStore or the
        // cast throws ClassCastException.
        this.networkAPI = new NetworkAPI(configuration, ((WaveStore) dataStore.aci()).getCredentialsProvider());
        this.socket = new PushServiceSocket(networkAPI);
        this.processor = new MessageContentProcessor(manager, this);
        LOG.fine("SignalBridge created with config " + config.keySet());
    }

    public static CertificateValidator getCertificateValidator() {
        return CERTIFICATE_VALIDATOR;
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    public SignalServiceConfiguration getSignalServiceConfiguration() {
        return configuration;
    }

    public void setMessagingClient(MessagingClient listener) {
        this.listener = listener;
    }

    public MessageContentProcessor getMessageContentProcessor() {
        return processor;
    }

    private SqliteStorageBean bean() {
        return manager.getSqliteStorageBean();
    }

    // CONNECTION

    public synchronized void ensureConnected() throws IOException {
        // Sender and receiver are created together and only when there is no sender, so repeated
        // calls reuse them until reset clears both; synchronized keeps two threads from creating
        // two pairs.
        if (sender == null) {
            receiver = createMessageReceiver();
            sender = createMessageSender(receiver);
            // The manager is given its own reference to the sender each time a new pair is
            // created.
            manager.sender = sender;
        }
    }

    public SignalServiceMessageReceiver createMessageReceiver() throws IOException {
        return new SignalServiceMessageReceiver(networkAPI);
    }

    public SignalServiceMessageSender createMessageSender(SignalServiceMessageReceiver receiver) throws IOException {
        return new SignalServiceMessageSender(networkAPI, dataStore.aci());
    }

    /**
     * Every send path goes through here, so the first send connects if nothing has connected yet.
     */
    private SignalServiceMessageSender sender() throws IOException {
        ensureConnected();
        return sender;
    }

    /** Starts the receive loop once; each envelope is decrypted by the manager and dispatched by the processor. */
    public synchronized void startListening() throws IOException {
        ensureConnected();
        // A second call while a loop runs returns without starting another thread; after reset the
        // field is null again and a new loop starts.
        if (receiveThread != null) {
            return;
        }
        // The receiver is captured now so the loop keeps reading from this one even after reset
        // nulls the field.
        SignalServiceMessageReceiver myReceiver = receiver;
        receiveThread = new Thread(() -> receiveLoop(myReceiver), "Equation-receiver");
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    private void receiveLoop(SignalServiceMessageReceiver myReceiver) {
        // The loop runs only while this thread is still the registered receive thread. Reset or an
        // authorization failure clears the field and the loop ends at its next check, and a thread
        // started after reset makes an older one exit the same way.
        while (Thread.currentThread() == receiveThread) {
            try {
                Optional<SignalServiceEnvelope> envelope = myReceiver.read(READ_TIMEOUT_MS);
                if (envelope.isPresent()) {
                    // A null result from decryption skips processing for that envelope.
                    SignalServiceCipherResult result = manager.mydecrypt(envelope.get());
                    if (result != null) {
                        processor.process(envelope.get().getEnvelope(), result);
                    }
                }
            } catch (AuthorizationFailedException afe) {
                LOG.log(Level.SEVERE, "The server refused our credentials, stop listening", afe);
                // The field is cleared under the bridge's lock, so synchronized startListening
                // sees it and can later start a fresh loop; this loop then ends because its thread
                // no longer matches.
                synchronized (this) {
                    receiveThread = null;
                }
                manager.fatalError(afe.getMessage());
            } catch (InterruptedException ie) {
                return;
            } catch (Exception ex) {
                // Any other failure is logged and the loop keeps reading, so one bad envelope does
                // not stop receiving.
                LOG.log(Level.SEVERE, "Error while receiving or processing an envelope", ex);
            }
        }
    }

    /** Drops the connection: the receive loop stops, and the next use connects again. */
    public synchronized void reset() throws IOException {
        Thread t = receiveThread;
        // The field is cleared before interrupting, so the loop fails its thread check even when
        // the interrupt surfaces as some other exception caught by the generic branch.
        receiveThread = null;
        if (t != null) {
            t.interrupt();
        }
        // Both are nulled so that the next ensureConnected builds a new pair.
        receiver = null;
        sender = null;
    }

    public Response sendRequest(HttpRequest request, byte[] body) throws IOException {
        return networkAPI.sendRequest(request, body);
    }

    // REGISTRATION

    /** Asks the server to send a verification code to the number; the account itself was created locally by the manager. */
    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) throws IOException {
        // The number is remembered only if the code request did not throw.
        socket.requestVerificationCode(number, token, transport);
        registrationNumber = number;
        return new RegistrationResponse("Verification code requested for " + number + " by " + transport, 200);
    }

    /**
     * Verifies the code; on success the server's ACI, PNI and number replace the local ones, the
     * own user gets a profile key, a master key is created, and the prekeys of both identities are
     * published.
     */
    public RegistrationResponse confirmRegistrationCode(String code) {
        // Without a prior successful registerAccount there is no number, and the result carries
        // the local failure code 600.
        if (registrationNumber == null) {
            return new RegistrationResponse("No registration in progress", 600);
        }
        try {
            var account = bean().account();
            // The registration ids are stored as strings and parsed here; a non-numeric value
            // throws NumberFormatException, which the RuntimeException branch turns into a 600
            // response.
            VerifyAccountResponse answer = socket.verifyAccount(registrationNumber, code, account.getServicePassword(),
                    Integer.parseInt(account.getRegistrationId()), Integer.parseInt(account.getPniRegistrationId()));
            ServiceId.ACI aci = ServiceId.ACI.parseOrThrow(answer.getUuid());
            ServiceId.PNI pni = ServiceId.PNI.parseOrNull(answer.getPni());
            account.setAci(aci);
            account.setPni(pni);
            account.setE164(answer.getNumber());
            account.setDeviceId(answer.getDeviceId());
            // 32 random bytes become the new profile key, stored in the account and also set on
            // the own user key that storePniVerified returns.
            byte[] profileKey = new byte[32];
            new SecureRandom().nextBytes(profileKey);
            account.setProfileKey(profileKey);
            // a primary device creates the master key that its storage service key derives from
            byte[] masterKey = new byte[32];
            new SecureRandom().nextBytes(masterKey);
            account.setMasterKey(masterKey);
            UserKey self = bean().getUserData().storePniVerified(aci, pni, answer.getNumber());
            bean().getUserData().setProfileKey(self, new ProfileKey(profileKey));

            SignalServiceAccountManager accountManager = manager.createAccountManager();
            // Both identities get prekeys, ACI first and then PNI, each from its own store.
            publishPreKeys(accountManager, ServiceIdType.ACI, (WaveStore) dataStore.aci());
            publishPreKeys(accountManager, ServiceIdType.PNI, (WaveStore) dataStore.pni());
            // the first storage manifest, empty, that linked devices read
            accountManager.writeStorageRecords(StorageManager.storageKeyFrom(masterKey), new SignalStorageManifest(1, List.of()), List.of(), List.of());
            // The number is cleared only on success, so after a refused code
            // confirmRegistrationCode can be called again with another code.
            registrationNumber = null;
            return new RegistrationResponse("Registered " + answer.getNumber(), 200);
        } catch (NonSuccessfulResponseCodeException ex) {
            LOG.info("Verification refused: " + ex.getMessage());
            // A server refusal keeps the server's HTTP status as the status code, while every
            // local failure maps to 600.
            return new RegistrationResponse(ex.getMessage(), ex.getCode());
        } catch (IOException | InvalidInputException | InvalidKeyException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "Registration failed", ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    private static void publishPreKeys(SignalServiceAccountManager accountManager, ServiceIdType type, WaveStore store) throws IOException {
        // The store is reinitialized before its identity key pair is read; then a signed prekey
        // and 100 one-time prekeys are generated and uploaded together.
        store.reinitialize();
        KeyUtil keyUtil = new KeyUtil(store);
        IdentityKeyPair identity = store.getIdentityKeyPair();
        accountManager.setPreKeys(type, identity.getPublicKey(), keyUtil.generateSignedPreKey(identity, true), keyUtil.generatePreKeys(100));
    }

    /** Asks the own other devices for the storage keys. */
    public void requestStorageKey() throws IOException {
        sendSyncMessage(SignalServiceSyncMessage.forRequest(SignalServiceProtos.SyncMessage.Request.Type.KEYS));
    }

    // SENDING

    /** Who a conversation goes to: one user, or the other members of a group with its context. */
    private record Target(List<SignalServiceAddress> addresses, SignalServiceGroupV2 group) {
    }

    /**
     * A group conversation becomes its members' addresses plus a context built from the stored
     * group. Any other recipient is taken as a single user whose service id must be known;
     * otherwise orElseThrow throws NoSuchElementException.
     */
    private Target target(RecipientKey recipientKey) {
        RecipientRecord recipient = bean().getRecipientData().findByKey(recipientKey);
        if (recipient.isGroup()) {
            GroupRecord group = bean().getGroupData().getGroupByRecipientKey(recipientKey);
            return new Target(members(group), getV2Group(group, null));
        }
        UserDbRecord user = bean().getUserData().findByRecipientKey(recipientKey);
        return new Target(List.of(new SignalServiceAddress(user.getServiceId().orElseThrow())), null);
    }

    private List<SignalServiceAddress> members(GroupRecord group) {
        // The flatMap drops members without a service id, so they are sent nothing and no error is
        // raised.
        return manager.getGroupUsers(group).stream().map(this::serviceId).flatMap(Optional::stream).map(SignalServiceAddress::new).toList();
    }

    private Optional<ServiceId> serviceId(UserKey user) {
        return bean().getUserData().findByKey(user).getServiceId();
    }

    private List<SendMessageResult> send(Target target, SignalServiceDataMessage message) throws IOException {
        try {
            // Without a group only the first address is used for a single send; with a group the
            // whole list goes to the group send.
            List<SendMessageResult> results = target.group() == null
                    ? List.of(sender().sendDataMessage(target.addresses().get(0), message))
                    : sender().sendGroupDataMessage(target.addresses(), message);
            // Unregistered recipients are only logged; all results, failures included, are
            // returned.
            results.stream().filter(SendMessageResult::isUnregisteredFailure)
                    .forEach(r -> LOG.warning("Not delivered, unregistered: " + r.getAddress()));
            return results;
        } catch (UntrustedIdentityException ex) {
            // The untrusted identity exception is wrapped so that callers handle only IOException.
            throw new IOException(ex);
        }
    }

    private SignalServiceDataMessage.Builder newMessage(long timestamp, Target target) {
        // Every outgoing data message carries our profile key, and the group context is added only
        // for group targets.
        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage.newBuilder().withTimestamp(timestamp)
                .withProfileKey(bean().account().getProfileKey());
        return target.group() == null ? builder : builder.asGroupMessage(target.group());
    }

    /** Uploads each file of an outgoing message from self, then stores the message with its attachments. */
    private MessageKey storeOutgoing(RecipientKey thread, long timestamp, Message message, List<Attachment> attachments,
            List<SignalServiceAttachmentPointer> pointers) throws IOException {
        // Each file is uploaded before the row is written, so an upload failure throws before
        // anything is stored; pointers fills in the same order as attachments.
        for (Attachment attachment : attachments) {
            pointers.add(upload(attachment));
        }
        InsertMessageRequest request = new InsertMessageRequest();
        request.setTimestamp(timestamp);
        request.setDateReceived(System.currentTimeMillis());
        request.setSenderKey(bean().getUserCache().getSelf().key());
        request.setReceiverKey(thread);
        request.setBody(message.body());
        request.setBodyRanges(message.bodyRanges());
        request.setExpiresIn(message.expiresIn());
        request.setViewOnce(message.viewOnce());
        // Own messages are stored as already read.
        request.setRead(true);
        MessageKey key = bean().getMessageData().insertMessage(request);
        // Pointer i belongs to attachment i because both lists were filled in the same order
        // above.
        for (int i = 0; i < attachments.size(); i++) {
            storeAttachment(key, pointers.get(i), attachments.get(i).file());
        }
        return key;
    }

    private SignalServiceAttachmentPointer upload(Attachment attachment) throws IOException {
        // The whole file is read into memory and uploaded, and the returned CDN key goes into the
        // pointer.
        String cdnKey = socket.uploadAttachment(Files.readAllBytes(attachment.file()));
        SignalServiceProtos.AttachmentPointer.Builder pointer = SignalServiceProtos.AttachmentPointer.newBuilder()
                .setCdnKey(cdnKey).setContentType(attachment.contentType()).setSize((int) attachment.size())
                .setUploadTimestamp(System.currentTimeMillis());
        // The file name and the caption are set only when present, because protobuf builders
        // reject null.
        if (attachment.fileName() != null) {
            pointer.setFileName(attachment.fileName());
        }
        if (attachment.caption() != null) {
            pointer.setCaption(attachment.caption());
        }
        return new SignalServiceAttachmentPointer(pointer.build());
    }

    public long sendMessage(RecipientKey receiverKey, Message message, long timestamp, List<Attachment> attachments) throws IOException {
        return sendMessage(target(receiverKey), receiverKey, message, timestamp, attachments);
    }

    /** Sends to every other member of the group; a null context is taken from the stored group. */
    public long internalSendGroupMessage(RecipientKey groupRecipientKey, Message message, long timestamp,
            List<Attachment> attachments, SignalServiceGroupV2 groupContext) throws IOException {
        Target target = target(groupRecipientKey);
        // A supplied context replaces only the group context; the addresses still come from the
        // stored group.
        return sendMessage(groupContext == null ? target : new Target(target.addresses(), groupContext), groupRecipientKey,
                message, timestamp, attachments);
    }

    private long sendMessage(Target target, RecipientKey thread, Message message, long timestamp, List<Attachment> attachments) throws IOException {
        List<SignalServiceAttachmentPointer> pointers = new ArrayList<>();
        // A null attachment list counts as empty. The row is written before sending, so it exists
        // even when the send below throws.
        MessageKey key = storeOutgoing(thread, timestamp, message, attachments == null ? List.of() : attachments, pointers);
        SignalServiceDataMessage.Builder builder = newMessage(timestamp, target).withBody(message.body())
                .withBodyRanges(message.bodyRanges().stream().map(this::createBodyRange).toList())
                .withAttachments(pointers).withExpiration(message.expiresIn()).asViewOnce(message.viewOnce());
        if (message.quote() != null) {
            // The manager receives the new row's key, the quoted key and the builder before the
            // message is built and sent.
            manager.storeQuoteInfo(key, message.quote(), builder);
        }
        send(target, builder.build());
        // Returns the timestamp the caller passed, which is also the data message's own timestamp.
        return timestamp;
    }

    public long sendStickerMessage(RecipientKey receiverKey, SendStickerRequest request) throws IOException {
        long timestamp = System.currentTimeMillis();
        Target target = target(receiverKey);
        List<SignalServiceAttachmentPointer> pointers = new ArrayList<>();
        // The sticker image is uploaded and stored like an ordinary attachment with a null body,
        // and pointers.get(0) below is that upload.
        storeOutgoing(receiverKey, timestamp, new Message(null), List.of(new Attachment(request.file(), request.contentType())), pointers);
        SignalServiceDataMessage.Sticker sticker = new SignalServiceDataMessage.Sticker(request.packId(), request.packKey(),
                request.stickerId(), request.emoji(), pointers.get(0));
        send(target, newMessage(timestamp, target).withSticker(sticker).build());
        return timestamp;
    }

    public long sendSignalMessage(ServiceId serviceId, SignalServiceDataMessage message, MessageDbRecord record) throws IOException {
        send(new Target(List.of(new SignalServiceAddress(serviceId)), null), message);
        // The record only affects this log line.
        LOG.fine("Sent message " + (record == null ? "without record" : record.key()));
        return message.getTimestamp();
    }

    public long sendSignalMessage(ServiceId serviceId, SignalServiceEditMessage editMessage) throws IOException {
        try {
            sender().sendEdit(new SignalServiceAddress(serviceId), editMessage);
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
        return editMessage.dataMessage().getTimestamp();
    }

    public long sendSignalGroupMessage(SignalServiceDataMessage message, GroupRecord group, long timestamp) throws IOException {
        send(new Target(members(group), getV2Group(group, null)), message);
        return message.getTimestamp();
    }

    public SignalServiceGroupV2 getV2Group(GroupRecord group, byte[] change) {
        try {
            // The group's revision and the optional change bytes go into the context; a master key
            // that the library rejects becomes an IllegalArgumentException naming the group.
            return new SignalServiceGroupV2(new GroupMasterKey(group.masterKeyBytes()), group.revision(), change);
        } catch (InvalidInputException ex) {
            throw new IllegalArgumentException("Invalid master key for group " + group.key(), ex);
        }
    }

    /**
     * Sends the story to the users, stores it as our own story and tells the own other devices
     * with a sent transcript naming the distribution list.
     */
    public void sendStory(Story story, RecipientRecord recipient, Set<UserKey> users, DistributionId distributionId,
            SignalServiceGroupV2 group, Optional<GroupIdentifier> groupIdentifier) {
        try {
            // A story without a positive timestamp is stamped with the current time.
            long timestamp = story.getTimestamp() > 0 ? story.getTimestamp() : System.currentTimeMillis();
            byte[] profileKey = bean().account().getProfileKey();
            SignalServiceStoryMessage message;
            if (story.getTextStory().isPresent()) {
                message = SignalServiceStoryMessage.forTextAttachment(profileKey, group, story.getTextStory().get().attachment(), true);
            } else {
                // A story with neither text nor file content fails here with
                // NoSuchElementException, which the catch below does not cover.
                Story.FileStory file = story.getFileStory().orElseThrow();
                Attachment attachment = new Attachment(file.file(), file.contentType(), file.file().toFile().length(),
                        file.file().getFileName().toString(), file.caption().orElse(null));
                // A file story is uploaded first, and the pointer from that upload goes into the
                // story message.
                message = SignalServiceStoryMessage.forFileAttachment(profileKey, group, upload(attachment), true);
            }
            List<SignalServiceAddress> addresses = new ArrayList<>();
            SignalServiceProtos.SyncMessage.Sent.Builder transcript = SignalServiceProtos.SyncMessage.Sent.newBuilder()
                    .setTimestamp(timestamp).setStoryMessage(message.toProto());
            // Users without a known service id are left out of both the send and the transcript;
            // each kept user is listed with the given distribution id and is allowed to reply.
            for (UserKey userKey : users) {
                serviceId(userKey).ifPresent(id -> {
                    addresses.add(new SignalServiceAddress(id));
                    transcript.addStoryMessageRecipients(SignalServiceProtos.SyncMessage.Sent.StoryMessageRecipient.newBuilder()
                            .setDestinationServiceId(id.toString()).addDistributionListIds(distributionId.toString()).setIsAllowedToReply(true));
                });
            }
            // The steps run in order: send to the others, store it as our own story, then send the
            // transcript to own devices. An IOException in any step is logged and skips the steps
            // after it.
            sender().sendStory(addresses, message);
            storyService.storeStory(timestamp, bean().getUserCache().getSelf().key(), recipient.key(), message.toProto(),
                    story.getFileStory().map(Story.FileStory::file).orElse(null));
            sendSyncMessage(SignalServiceSyncMessage.forSentTranscript(transcript.build()));
            // The group identifier only affects this log line, where it is printed as hex.
            groupIdentifier.ifPresent(id -> LOG.info("Sent story to group " + HexFormat.of().formatHex(id.serialize())));
        } catch (IOException | UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, "Could not send story", ex);
        }
    }

    /** A canvas goes to the members of its channel as a data message carrying the canvas. */
    public void sendCanvasMessage(CanvasDbRecord canvas) throws IOException {
        // The conversation is the recipient of the canvas's channel; a null body is left unset in
        // the proto.
        RecipientKey thread = bean().getChannelData().findByKey(canvas.channelKey()).recipient().key();
        Target target = target(thread);
        SignalServiceProtos.Canvas.Builder proto = SignalServiceProtos.Canvas.newBuilder().setIdentifier(canvas.identifier())
                .setVersion(canvas.version()).addAllBodyRanges(canvas.bodyRanges().stream().map(this::createBodyRange).toList());
        if (canvas.body() != null) {
            proto.setBody(canvas.body());
        }
        send(target, newMessage(System.currentTimeMillis(), target).withCanvas(proto.build()).build());
    }

    public long sendReaction(String emoji, MessageDbRecord target, boolean remove) throws IOException {
        long timestamp = System.currentTimeMillis();
        // The reaction names the original author and sent time so receivers can find the target
        // message, and it goes to the conversation that message was stored under.
        ServiceId author = serviceId(target.senderKey()).orElseThrow();
        Target to = target(target.receiverKey());
        send(to, newMessage(timestamp, to).withReaction(new SignalServiceDataMessage.Reaction(emoji, remove, author, target.dateSent())).build());
        return timestamp;
    }

    /** Tells the author that we read these messages, and our own other devices too. */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) {
        // A null author is ignored silently; later failures are only logged, not thrown.
        if (serviceId == null) {
            return;
        }
        try {
            sender().sendReceipt(new SignalServiceAddress(serviceId), SignalServiceProtos.ReceiptMessage.Type.READ, timestamps);
            // The receipt goes to the author first and then a read sync to own devices; if the
            // receipt fails, the sync is not sent.
            sendSyncMessage(SignalServiceSyncMessage.forRead(serviceId, timestamps));
        } catch (IOException | UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, "Could not send read receipt", ex);
        }
    }

    /** Tells our own other devices that the view-once message of serviceId sent at timestamp was opened. */
    public void sendViewOnceMessage(long timestamp, ServiceId serviceId) {
        try {
            sendSyncMessage(SignalServiceSyncMessage.forViewOnceOpen(serviceId, timestamp));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not send view-once open", ex);
        }
    }

    public void sendCallMessage(UUID recipient, SignalServiceCallMessage message) {
        // A bare UUID is taken as an ACI.
        sendCallMessage(ServiceId.ACI.from(recipient), message);
    }

    public void sendCallMessage(UserRecord recipient, SignalServiceCallMessage message) {
        // A user without a service id throws NoSuchElementException here, before the try in the
        // private overload.
        sendCallMessage(recipient.getServiceId().orElseThrow(), message);
    }

    private void sendCallMessage(ServiceId recipient, SignalServiceCallMessage message) {
        try {
            // Failures are only logged, and nothing is thrown to the caller.
            sender().sendCallMessage(new SignalServiceAddress(recipient), Optional.empty(), message);
        } catch (IOException | UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, "Could not send call message to " + recipient, ex);
        }
    }

    public void sendSyncMessage(SignalServiceSyncMessage message) throws IOException {
        try {
            sender().sendSyncMessage(message);
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    public void sendTypingMessage(ServiceId serviceId, boolean typing) throws IOException {
        try {
            sender().sendTyping(new SignalServiceAddress(serviceId), typing, Optional.empty());
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    public void sendGroupTypingMessage(GroupRecord group, boolean typing) throws IOException {
        // The group identifier is serialized once and sent with each member's typing message.
        byte[] groupId = group.getGroupIdentifier().serialize();
        try {
            // One typing message goes to each member in turn; an untrusted identity ends the loop,
            // so later members get none.
            for (SignalServiceAddress member : members(group)) {
                sender().sendTyping(member, typing, Optional.of(groupId));
            }
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    // INCOMING

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message,
            UserDbRecord sender, RecipientRecord destination) {
        // Without a target timestamp the processor is passed 0.
        processor.processDataMessage(envelope, message, sender, destination, 0);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message,
            UserDbRecord sender, RecipientRecord destination, long targetSentTimestamp) {
        processor.processDataMessage(envelope, message, sender, destination, targetSentTimestamp);
    }

    /** Installs or removes the sticker packs that another own device installed or removed. */
    public void processStickerPackOperationMessage(List<SignalServiceProtos.SyncMessage.StickerPackOperation> operations) {
        for (SignalServiceProtos.SyncMessage.StickerPackOperation op : operations) {
            // Pack ids and keys are stored as lowercase hex, and any operation type other than
            // REMOVE counts as an install.
            String packId = HexFormat.of().formatHex(op.getPackId().toByteArray());
            if (op.getType() == SignalServiceProtos.SyncMessage.StickerPackOperation.Type.REMOVE) {
                bean().getStickerPackData().removePack(packId);
            } else {
                bean().getStickerPackData().insertPack(packId, HexFormat.of().formatHex(op.getPackKey().toByteArray()), null, null);
            }
        }
    }

    /** Deletes locally what another own device deleted for itself: single messages or whole conversations. */
    public void processDeleteForMeMessage(SignalServiceProtos.SyncMessage.DeleteForMe deleteForMe) {
        for (var deletes : deleteForMe.getMessageDeletesList()) {
            // The thread is resolved once per conversation and is used only for the listener
            // callback.
            RecipientKey thread = conversation(deletes.getConversation());
            for (var addressable : deletes.getMessagesList()) {
                // A message is matched by its author's recipient key and sent time; one that is
                // not found locally is skipped.
                UserDbRecord author = bean().getUserData().getUserForServiceId(ServiceId.parseOrThrow(addressable.getAuthorServiceId()));
                MessageDbRecord message = bean().getMessageData().getByFromRecipientKeyAndDateSent(author.recipientKey(), addressable.getSentTimestamp());
                if (message != null) {
                    bean().getMessageData().deleteByKey(message.key());
                    if (listener != null) {
                        listener.gotMessageRemoved(thread, message.key(), false);
                    }
                }
            }
        }
        for (var delete : deleteForMe.getConversationDeletesList()) {
            RecipientKey thread = conversation(delete.getConversation());
            // The newest sent time among the listed messages becomes the bound for deletion, so
            // times 100 and 250 give 250; with no messages listed the bound is Long.MAX_VALUE.
            long latest = delete.getMostRecentMessagesList().stream().mapToLong(m -> m.getSentTimestamp()).max().orElse(Long.MAX_VALUE);
            bean().getMessageData().deleteByDateAndDestination(latest, thread);
            if (listener != null) {
                listener.recipientUpdateNeeded(thread);
            }
        }
    }

    private RecipientKey conversation(SignalServiceProtos.SyncMessage.DeleteForMe.ConversationIdentifier id) {
        // A group conversation is found through its group identifier bytes, and any other through
        // its service id string.
        if (id.hasThreadGroupId()) {
            return manager.getGroupByGroupIdentifier(id.getThreadGroupId().toByteArray()).recipient().key();
        }
        return bean().getUserData().getUserForServiceId(ServiceId.parseOrThrow(id.getThreadServiceId())).recipientKey();
    }

    /** Downloads the sticker image into the sticker directory, stores the sticker and returns the image as an attachment. */
    public Optional<Attachment> processSticker(SignalServiceDataMessage.Sticker sticker, Message message) {
        String packId = HexFormat.of().formatHex(sticker.getPackId());
        // The image lives at packIdHex/stickerId under the sticker directory; pack bytes 0x0a 0xff
        // with sticker 3 give 0aff/3.
        Path file = manager.SIGNAL_FX_STICKERPACK_DIR.resolve(packId).resolve(String.valueOf(sticker.getStickerId()));
        // An existing file counts as already stored, so the download and database inserts happen
        // only the first time a sticker is seen.
        if (!Files.exists(file)) {
            // A failed download returns empty and stores nothing.
            if (!downloadAndStoreAttachmentMedia(sticker.getAttachment(), file)) {
                return Optional.empty();
            }
            StickerPackKey pack = bean().getStickerPackData().insertPack(packId, HexFormat.of().formatHex(sticker.getPackKey()), null, null);
            bean().getStickerData().addSticker(pack, sticker.getStickerId(), sticker.getEmoji(), file.toString());
        }
        // Size and file name come from the local file through the two-argument constructor.
        return Optional.of(new Attachment(file, sticker.getAttachment().getContentType()));
    }

    /** Downloads the attachment from the CDN into dest; false (logged) when that fails. */
    public boolean downloadAndStoreAttachmentMedia(SignalServiceAttachment attachment, Path dest) {
        try {
            // Missing parent directories are created first; a failure here or in the write gives
            // the same logged false.
            Files.createDirectories(dest.getParent());
            Files.write(dest, socket.downloadAttachment(attachment.asPointer().getCdnKey()));
            return true;
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not download attachment to " + dest, ex);
            return false;
        }
    }

    /** Stores the row of an attachment of message key: where it is on the CDN and its local file. */
    public void storeAttachment(MessageKey key, SignalServiceAttachmentPointer pointer, Path file) {
        // Content type, file name (null when absent), size, local path and CDN key come from the
        // pointer and file, and the other columns are written as 0 or null.
        bean().getAttachmentData().insert(new AttachmentRecord(null, key, pointer.getContentType(), pointer.getFileName().orElse(null),
                pointer.getSize(), 0, file.toString(), 0, pointer.getCdnKey(), null, null));
    }

    public SignalServiceProtos.BodyRange createBodyRange(io.pelvilin.clientdata.message.BodyRange range) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder()
                .setStart(range.start()).setLength(range.length());
        // A mention wins over a style: with a mention id no style is set. Otherwise the style is
        // mapped by enum constant name, and valueOf throws IllegalArgumentException if the proto
        // has no constant with that name.
        return (range.mentionUuid() != null ? builder.setMentionAci(range.mentionUuid())
                : builder.setStyle(SignalServiceProtos.BodyRange.Style.valueOf(range.style().name()))).build();
    }
}
