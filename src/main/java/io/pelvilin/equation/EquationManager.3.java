package io.pelvilin.equation;

import com.gluonhq.snl.Response;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.call.CallService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.provision.ProvisioningManager;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.messages.calls.HangupMessage;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.messages.multidevice.DeleteForMeMessage;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos;

public class EquationManager implements EquationAPI, IncomingSignalAPI {
    
    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());
    
    private boolean useQuic = false;

    private WaveStore aciStore;
    private WaveStore pniStore;

    private final SqliteStorageBean sqliteStorageBean;
    private Account account;
    private CredentialsProvider credentialsProvider;

    private boolean firstRun = false;

    MessagingClient messageListener;
    public SignalServiceMessageSender sender;
    private SignalServiceAddress mySignalServiceAddress;
    private ProvisioningManager provisioningManager;
    public SignalServiceAccountManager accountManager;

    private WaveCallManager waveCallManager;
    
    public final CheatManager cheatManager;
    
    private final CallService callService;
    private final UserService userService;
    
    private SignalBridge signalBridge;
    
    int localDeviceId;
    
    @Deprecated
    private SignalServiceGroupV2 getV2Group(GroupRecord group) {
        return getV2Group(group, null);
    }
    
    @Deprecated
    private SignalServiceGroupV2 getV2Group(GroupRecord group, byte[] change) {
        return signalBridge.getV2Group(group, change);
    }

    /**
     * Delete message.
     *
     * @param messageKey Key to identify message.
     * @param remote     If true, we want to delete it remotely so that other
     *                   (remote) users of the group or conversation do not have
     *                   this message anymore.
     */
    @Override
    public void deleteMessage(MessageKey messageKey, boolean remote) {
        LOG.info("Wave asks us to delete message " + messageKey + ", remote = " + remote);
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(dbRecord.receiverKey());
        if (remote) {
            ServiceId destination = null;//(nullable: if group: null)
            if (recipient.type() == RecipientRecord.Type.CONTACT) {
                UserDbRecord target = sqliteStorageBean.getUserData().findByRecipientKey(recipient.key());
                destination = target.aci();
                deleteUserMessage(destination, dbRecord.dateSent());
            } else if (recipient.isGroup()) {
                GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
                deleteGroupMessage(groupRecord, dbRecord.dateSent());
            } else {
                LOG.severe("We need to delete something that is not related to a contact or a group?!");
            }
            // mark it as "delete" in the database
            sqliteStorageBean.getMessageData().remoteDelete(messageKey);
        } else {
            UserKey senderKey = dbRecord.senderKey();
            UserDbRecord senderRecord = sqliteStorageBean.getUserData().findByKey(senderKey);

            long timestamp = dbRecord.dateSent();
            String author = senderRecord.aci().toString();

            if (recipient.type() == RecipientRecord.Type.CONTACT) {
                UserDbRecord target = sqliteStorageBean.getUserData().findByRecipientKey(recipient.key());
                final String thread = target.aci().toString();
                LOG.info("threadAci = " + thread + ", authorAci = " + author);
                syncDeleteUserMessage(thread, author, timestamp);
            } else if (recipient.type() == RecipientRecord.Type.GV2) {
                GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
                syncDeleteGroupMessage(groupRecord.getGroupIdentifier().serialize(), author, timestamp);
            }

            sqliteStorageBean.getMessageData().deleteByKey(messageKey);
        }

        // notify listeners
        if (messageListener != null) {
            messageListener.gotMessageRemoved(recipient.key(), messageKey, remote);
        }
    }

    private void deleteUserMessage(ServiceId target, long timestamp) {
        SignalServiceDataMessage.RemoteDelete remoteDelete
                = new SignalServiceDataMessage.RemoteDelete(timestamp);
        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage
                .newBuilder()
                .withRemoteDelete(remoteDelete);
        SignalServiceDataMessage message = builder.build();
        try {
            sendSignalMessage(target, message);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    private void deleteGroupMessage(GroupRecord myGroup, long timestamp) {
        SignalServiceDataMessage.RemoteDelete remoteDelete
                = new SignalServiceDataMessage.RemoteDelete(timestamp);
        SignalServiceGroupV2 group = getV2Group(myGroup);
        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage
                .newBuilder()
                .asGroupMessage(group)
                .withRemoteDelete(remoteDelete);
        SignalServiceDataMessage message = builder.build();
        try {
            signalBridge.sendSignalGroupMessage(message, myGroup, 0L);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void syncDeleteUserMessage(String threadAci, String authorAci, long sentTimestamp) {
        DeleteForMeMessage dfmm = new DeleteForMeMessage(threadAci, authorAci, sentTimestamp);
        SignalServiceSyncMessage sssyncMessage = SignalServiceSyncMessage.forDeleteForMe(dfmm);

        try {
            sendSyncMessage(sssyncMessage);
        } catch (IOException ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void syncDeleteGroupMessage(byte[] gid, String authorAci, long sentTimestamp) {
        DeleteForMeMessage dfmm = new DeleteForMeMessage(gid, authorAci, sentTimestamp);
        SignalServiceSyncMessage sssyncMessage = SignalServiceSyncMessage.forDeleteForMe(dfmm);

        try {
            sendSyncMessage(sssyncMessage);
        } catch (IOException ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads one message before Long.MAX_VALUE, i.e. the newest one. The conversation-delete sync
     * names that message's author ACI and sent timestamp. A missing group makes Optional.get throw
     * NoSuchElementException, which this catch does not handle.
     */
    private void syncDeleteFullGroupConversation(byte[] gid) {
        try {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(new GroupIdentifier(gid)).get();
            List<MessageDbRecord> messages
                    = sqliteStorageBean.getMessageData().getByToRecipientKeyBefore(
                            groupRecord.recipient().key(), Long.MAX_VALUE, 1);
            LOG.info("messages = " + messages);
            List<DeleteForMeMessage.AddressableMessage> mostRecentMessages = new ArrayList<>();
            // hmmm, if for some reason the list of messages is empty, then we have an exception?
            MessageDbRecord latestMessage = messages.get(0);
            UserKey senderKey = latestMessage.senderKey();
            UserRecord user = userService.getUserByUserKey(senderKey);
            mostRecentMessages.add(new DeleteForMeMessage.AddressableMessage(user.aci().toString(), latestMessage.dateSent()));
            DeleteForMeMessage dfmm = DeleteForMeMessage.conversationDelete(gid, mostRecentMessages);
            SignalServiceSyncMessage sssyncMessage = SignalServiceSyncMessage.forDeleteForMe(dfmm);
            sendSyncMessage(sssyncMessage);
        } catch (InvalidInputException | IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same scheme as the group variant: the newest stored message identifies the conversation
     * point to delete up to. An unknown ACI or an empty conversation throws before anything is
     * sent, and only the final send's IOException is caught.
     */
    private void syncDeleteFullUserConversation(String threadId) {

        UserDbRecord userDb = userService.getDbUserByAci(ServiceId.ACI.parseOrNull(threadId)).get();
        List<MessageDbRecord> messages
                = sqliteStorageBean.getMessageData().getByToRecipientKeyBefore(
                        userDb.recipientKey(), Long.MAX_VALUE, 1);
        LOG.info("user = " + userDb + ", messages = " + messages);
        List<DeleteForMeMessage.AddressableMessage> mostRecentMessages = new ArrayList<>();
        MessageDbRecord latestMessage = messages.get(0);
        UserKey senderKey = latestMessage.senderKey();
        UserRecord user = userService.getUserByUserKey(senderKey);
        mostRecentMessages.add(new DeleteForMeMessage.AddressableMessage(user.aci().toString(), latestMessage.dateSent()));
        DeleteForMeMessage dfmm = DeleteForMeMessage.conversationDelete(threadId, mostRecentMessages);
        SignalServiceSyncMessage sssyncMessage = SignalServiceSyncMessage.forDeleteForMe(dfmm);
        try {
            sendSyncMessage(sssyncMessage);
        } catch (IOException ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The caller supplies the timestamp. The message carries the group change bytes and our own
     * profile key so members can read our profile.
     */
    public void modifiedGroupMessage(GroupRecord myGroup, long timestamp, byte[] change) {
        SignalServiceGroupV2 group = getV2Group(myGroup, change);
        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage
                .newBuilder()
                .asGroupMessage(group)
                .withProfileKey(account.getProfileKey())
                .withTimestamp(timestamp);
        SignalServiceDataMessage message = builder.build();
        try {
            signalBridge.sendSignalGroupMessage(message, myGroup, 0L);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public long sendReaction(String emoji, MessageKey messageKey, boolean remove) throws IOException {
        RecipientKey myRecipientKey = getSelf().recipient().key();
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);

        ReactionService reactionService = new ReactionService(sqliteStorageBean, messageListener);
        reactionService.storeAndNotifyReaction(emoji, remove,
                messageRecord.key(), messageRecord.receiverKey(), myRecipientKey, System.currentTimeMillis());

        return signalBridge.sendReaction(emoji, messageRecord, remove);
    }

    @Deprecated(forRemoval = true)
    @Override
    public void sendReaction(RecipientKey destinationKey, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException {
        // Note: obviously destination here is the person to whom the reaction should go
        sendReaction(emoji, messageKey, remove);
    }

    /**
     * group and authorKey are ignored; the stored message determines where the reaction goes.
     */
    @Deprecated(forRemoval = true)
    @Override
    public long sendGroupReaction(GroupRecord group, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        return sendReaction(emoji, messageKey, remove);
    }

    /**
     * When the receipt cheat is active, nothing is sent and the call returns silently.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) {
        if (cheatManager.hasCheatFor(CheatManager.CHEAT_RECEIPT)) {
            LOG.info("Read receipt not sent to " + serviceId + " because we are cheating");
            return;
        }
        
        signalBridge.sendReadReceipt(timestamps, serviceId);
    }

    public void sendViewOnceMessage(long timestamp, ServiceId serviceId) {
        signalBridge.sendViewOnceMessage(timestamp, serviceId);
    }

    @Override
    public List<CallRecord> getAllCalls() {
        return callService.getAllCalls();
    }

    @Override
    public void sendCallHangupMessage(Call call) {
        ServiceId serviceId = call.getRecipient().getServiceId().get();
        HangupMessage hangup = new HangupMessage(call.getCallId(), HangupMessage.Type.DECLINED, localDeviceId, false);
        
        SignalServiceCallMessage message = SignalServiceCallMessage.forHangup(hangup, true, null);
        try {
            UnidentifiedAccessPair uap = UnidentifiedAccessUtil.getUnidentifiedAccessPair(
                call.getRecipient().sealedSenderMode(), 
                call.getRecipient().profileKey(), 
                getSelf().profileKey());
            LOG.info("Send hangup msg to " + uap);
            SignalServiceAddress addy = new SignalServiceAddress(serviceId);
            sender.sendCallMessage(addy, Optional.ofNullable(uap), message);
        } catch (IOException | UntrustedIdentityException | InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void enableVideoCall(Call call, boolean enable) {
        waveCallManager.enableVideoCall(call, enable);
    }

    @Override
    public Call startOutgoingCall(RecipientKey recipientKey, boolean enableVideo) {
        LOG.info("Start outgoing call: recipientKey = " + recipientKey + " and enableVideo = " + enableVideo);
        UserRecord user = userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByRecipientKey(recipientKey));

        CallDbRecord.Type type = enableVideo ? CallDbRecord.Type.VIDEO_CALL : CallDbRecord.Type.AUDIO_CALL;
        long callId = new Random().nextInt();
        // store the call in our data store too
        CallKey callKey = sqliteStorageBean.getCallData().createOutgoingCall(
                callId, recipientKey, getSelf().recipient().key(), type);
        Call call = new Call(callKey, Call.Direction.OUT, callId, user);
        call.setType(type);
        waveCallManager.startOutgoingCall(call, user.getServiceId().get().toString(), enableVideo);

        return call;
    }

    /**
     * Establish the link to primary device
     */
    @Override
    public void startProvisioning(ProvisioningClient provisioningClient) {
        LOG.info("We are requested to start the provisioning flow");
        firstRun = true;
        provisioningManager = new ProvisioningManager(this, sqliteStorageBean, provisioningClient, signalBridge.getNetworkAPI(), useQuic);        
        provisioningManager.start();
    }

    /**
     * The order of steps matters. provisioningManager.createAccount fills aciStore and pniStore,
     * and everything after reads its identities from them. credentialsProvider and
     * mySignalServiceAddress must be set before the account manager is built and before
     * requestTransfer builds its auth header. The account is reread from storage after keys are
     * registered, so later steps see the stored state. A failure to store our profile key is only
     * logged, and creation continues.
     */
    @Override
    public void createAccount(ProvisioningProtos.ProvisionMessage provisionMessage, String deviceName, DeviceLinkOptions options, Consumer<String> updates) throws IOException {
        String number = provisionMessage.getNumber();

        updates.accept("Creating local account");

        boolean cloudImport = options.isCloudImport();
        boolean fileImport = options.isFileImport();
        boolean transfer = options.isTransfer();
        Path backupPath = options.getBackupPath();
        
        account = provisioningManager.createAccount(number, deviceName, aciStore, pniStore);

        // These casts assume the stores hold an ACI and a PNI respectively; any other ServiceId
        // kind throws ClassCastException.
        ServiceId.ACI aci = (ServiceId.ACI) aciStore.getServiceId();
        ServiceId.PNI pni = (ServiceId.PNI) pniStore.getServiceId();
        
        // add ourselves (aci, pni, number) into the database
        UserKey userKey = sqliteStorageBean.getUserData().storePniVerified(aci, pni, number);        
        try {
            sqliteStorageBean.getUserData().setProfileKey(userKey, new ProfileKey(account.getProfileKey()));
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        LOG.info("Created aci: " + aci + " of class " + aci.getClass());
        LOG.info("Created pni: " + pni + " of class " + pni.getClass());

        credentialsProvider = aciStore.getCredentialsProvider();
        mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
        
        provisioningManager.stop();

        // create the account manager for this account
        accountManager = createAccountManager();
        LOG.info("Created accountmanager at " + accountManager);

        retrieveAndStoreProfile(aci, account.getProfileKey());
        generateAndRegisterKeys();

        LOG.info("reset out account to what we have from storage now");
        account = retrieveAccount();

        LOG.info("Account almost created, initialize wave now");
        
        // import history from a backup, if requested
        if (cloudImport) {
            LOG.info("Importing cloud backup");
            // A cloud import needs a live connection. A file import is only attempted when cloud
            // import is off.
            ensureConnected();
            importCloudBackup();
            LOG.info("Done importing cloud backup");
        } else if (fileImport) {
           importFileBackup(backupPath);
        }

        LOG.info("Account creation done");
        updates.accept("Account created");
        
        // reset the connection to the server
        signalBridge.reset();
        
        if (transfer) {
            // Only reports whether the provision message carried a non-empty ephemeral backup key.
            // The transfer is requested either way.
            updates.accept("Archive requested, did we get a ephemeral key? " +
                    (provisionMessage.getEphemeralBackupKey().size() > 0));
            requestTransfer(updates);
        }
    }

    /**
     * Credential is "<identifier>:<password>", UTF-8, Base64, with a "Basic " prefix. The
     * identifier is the ACI, or the E164 number when no ACI is known. Any device id other than 1
     * is appended after a dot, so device 3 authenticates as "<aci>.3:<password>" and device 1 as
     * plain "<aci>:<password>". Needs credentialsProvider, which createAccount sets.
     */
    private String getAuthorizationHeader() {
        // need to create the authorization, key, basically aci:password in b64
        String identifier = credentialsProvider.getAci() != null ?
                credentialsProvider.getAci().toString() : credentialsProvider.getE164();
        
        if (credentialsProvider.getDeviceId() != 1) {
            identifier += "." + credentialsProvider.getDeviceId();
        }
        
        return "Basic " + Base64.getEncoder().encodeToString((identifier + ":" + credentialsProvider.getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the archive-transfer request by hand instead of through the account manager. Only the
     * header names are logged because the Authorization value carries the account password. The
     * timeout=10 query parameter matches the "10 seconds" reported to the caller. The status code
     * is reported and logged but not checked, so a non-200 answer ends the method like a success.
     * A null body is logged as "null".
     */
    private void requestTransfer(Consumer<String> updates) {
        try {
            LOG.info("We will request transfer from primary device");
            final String SIGNAL_USER_AGENT = "Signal-Desktop/6.46.0 Linux";
            final String HOST = "https://chat.signal.org";
            Map<String, String> headers = new HashMap<>(4);
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
            requestBuilder.header("Authorization", getAuthorizationHeader());
            requestBuilder.header("User-Agent", SIGNAL_USER_AGENT);
            requestBuilder.header("X-Signal-Agent", SIGNAL_USER_AGENT);
            requestBuilder.header("Content-Type", "application/json");
            requestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
            URI uri = new URI(HOST + "/v1/devices/transfer_archive?timeout=10");
            requestBuilder.uri(uri);
            HttpRequest request = requestBuilder.build();
            // only the header names, the values hold our credentials
            LOG.info("Headers = " + request.headers().map().keySet());
            updates.accept("start transfer request with 10 seconds timeout");
            Response resp = signalBridge.sendRequest(request, new byte[0]);
            String response = resp.body() == null ? null : resp.body().string();
            updates.accept("status code of transfer = " + resp.getStatusCode());
            LOG.info("tranfserresponse = " + response + " and statusCode = " + resp.getStatusCode());
        } catch (URISyntaxException | IOException ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Any exception becomes a RegistrationResponse with status 600 and the exception message, so
     * callers always get a response object instead of an exception.
     */
    @Override
    public RegistrationResponse registerAccount(String number, String token, String transport) {
        // ok this is actually where we then talk to the server; transportStr might be "VOICE"
        // or "SMS" (as configured on GUI Start)

        try {
            internalCreateAccount(aciStore, pniStore);
            return signalBridge.registerAccount(number, token, transport, aciStore);
        } catch (Exception ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    @Override
    public RegistrationResponse confirmRegistrationCode(String code) {
        final RegistrationResponse answer = signalBridge.confirmRegistrationCode(code);
        if (answer.getStatusCode() == 200) {
            mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
            initialize();
        }
        return answer;
    }


}
