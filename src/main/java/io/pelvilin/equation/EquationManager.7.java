package io.pelvilin.equation;
import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.call.CallService;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.StoryDistributionList;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.AvatarHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.crypto.ProfileCipherInputStream;
import org.whispersystems.signalservice.api.crypto.SignalGroupSessionBuilder;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Operations;
import org.whispersystems.signalservice.api.messages.multidevice.DeviceInfo;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;
import org.whispersystems.signalservice.api.storage.SignalContactRecord;
import org.whispersystems.signalservice.api.storage.SignalGroupV2Record;
import org.whispersystems.signalservice.api.storage.SignalStoryDistributionListRecord;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.storage.protos.GroupV2Record;

public class EquationManager implements EquationAPI, IncomingSignalAPI {
    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());
    private GroupsV2Operations groupsV2Operations;
    private WaveStore aciStore;
    private final SqliteStorageBean sqliteStorageBean;
    private Account account;

    static long MAX_FILE_STORAGE = 8 * 1024 * 1024;

    private final LockImpl lock;
    MessagingClient messageListener;
    AccountManager legacyAccountManager;
    private AvatarHelper avatarHelper;
    private Supplier<Boolean> fatalErrorSupplier;
    private Consumer<String> restartRequestConsumer;
    private final CallService callService;
    private final UserService userService;
    private SignalBridge signalBridge;

    static final String tmpDir = System.getProperty("java.io.tmpdir", "/tmp");
    private GroupManager groupManager;

    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKeyBytes) {
        if (masterKeyBytes == null || masterKeyBytes.length == 0) {
            LOG.severe("Can not find a group without master key!");
            return null;
        }
        LOG.info("asked to find group with masterKeyBytes[0] = " + masterKeyBytes[0]);
        Optional<GroupRecord> answer = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes);
        LOG.info("Will return " + answer);
        return answer;
    }

    /**
     * Identifier bytes that GroupIdentifier rejects give null instead of an exception.
     */
    public GroupRecord getGroupByGroupIdentifier(byte[] groupIdentifierBytes) {
        try {
            GroupRecord gr = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(new GroupIdentifier(groupIdentifierBytes)).orElse(null);
            return gr;
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Members without a service id are left out of the new group. An IOException is only logged.
     */
    public void createGroup(String name, Set<UserDbRecord> members) {
        try {
            Set<ServiceId> smembers = members.stream().map(member -> member.getServiceId()).flatMap(Optional::stream).collect(Collectors.toSet());
            groupManager.createGroup(name, new HashSet<>(smembers));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * An origTimestamp of 0 or less means the message is not an edit. The original is matched by
     * sender and sent timestamp. If it is not found, the request stays unlinked.
     */
    public void handleEditedMessage(long origTimestamp, RecipientKey recipientKey, InsertMessageRequest messageRequest) {
        if (origTimestamp > 0) {
            MessageDbRecord originalMessage = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(recipientKey, origTimestamp);
            if (originalMessage != null) {
                messageRequest.setOriginalMessageKey(originalMessage.key());
            }
        }

    }

    /**
     * Only when fatalErrorSupplier answers true is the store dropped, postInit re-run and a
     * restart requested. Any Throwable from that sequence is printed, not rethrown. With no
     * supplier, only the stack dump happens.
     */
    public void fatalError(String authError) {
        Thread.dumpStack();
        if (fatalErrorSupplier != null) {
            if (fatalErrorSupplier.get()) {
                System.err.println("LETS REMOVE THIS!");
                try {
                    aciStore = null;
                    postInit();
                    restartRequestConsumer.accept("Configuration moved");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            } else {
                System.err.println("LETS KEEP THIS!");
            }
        }
    }

    private void processGroup(SignalGroupV2Record signalGroupRecord) {
        GroupMasterKey groupMasterKey = signalGroupRecord.getMasterKeyOrThrow();
        // The record is stored before the server fetch so that retrieveGroupFromMasterKeyBytes
        // finds this row and does not create a placeholder for it.
        sqliteStorageBean.getGroupData().createOrUpdate(signalGroupRecord);
        try {
            GroupRecord group = retrieveGroupFromMasterKeyBytes(groupMasterKey.serialize());
            // A null group means nothing is pushed to the listener for this record.
            if (group == null) {
                LOG.info("Could not retrieve group from signalgrouprecord, maybe we left?");
                return; // we cannot process because we might have left the group
            }
            messageListener.updateGroupRecord(group);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Contacts without an ACI are skipped entirely. The profile fetch runs on workerService so
     * network I/O does not hold up the rest of the storage sync.
     */
    private void processContact(SignalContactRecord scr, ExecutorService workerService) {

        if (scr.getAci().isEmpty()) {
            LOG.warning("We have a contact without an ACI, which we don't add for now.");
            return;
        }
        String aciUuid = scr.getAci().get().getRawUuid().toString();
        // ACI is NOT always present
        LOG.info("processing " + aciUuid + " and nr = " + scr.getNumber() + " and hidden = " + scr.isHidden() + "and muteuntil = " + scr.getMuteUntil() + " and uts = " + scr.getUnregisteredTimestamp());

        UserKey userKey = sqliteStorageBean.getUserData().storeContactRecord(scr);

        UserDbRecord user = sqliteStorageBean.getUserData().findByKey(userKey);
        scr.getProfileKey().ifPresent((pkb) -> {
            LOG.info("We have a profile");
            // Profiles are fetched only for contacts with no unregistered timestamp (value 0).
            if (scr.getAci() != null && scr.getUnregisteredTimestamp() == 0) {
                LOG.info("Send a job to workerService from thread " + Thread.currentThread());
                workerService.submit(() -> {
                    LOG.info("Start retrieving profile for " + aciUuid);
                    retrieveAndStoreProfile(scr.getAci().get(), pkb, user.recipientKey());
                    LOG.info("Done retrieving profile for " + aciUuid);
                });
            }
        });
        // The identity check below only logs whether the key changed. It never writes a new
        // identity.
        IdentityStoreRecord oldIdentity = sqliteStorageBean.getIdentityData().findByAddress(new SignalProtocolAddress(aciUuid, 1));
        if (oldIdentity == null) {
            LOG.info("No identity key for " + scr.getAci());
        } else {
            if (scr.getIdentityKey().isPresent()) {
                byte[] newb = scr.getIdentityKey().get();
                if (Arrays.equals(newb, oldIdentity.identityKey().getPublicKey().serialize())) {
                    LOG.info("IdentityKey for " + scr.getAci() + " did not change");
                } else {
                    LOG.info("We have a new identityKey for " + scr.getAci());
                }
            } else {
                LOG.info("We have an identitykey for " + scr.getAci() + " but not anymore");
            }
        }
        // The user is read again after the store so the listener receives the stored state.
        messageListener.updateUser(userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByKey(userKey)));
    }

    /**
     * The account record is written to user data, preferences and account storage before the
     * Account is rebuilt, so retrieveAccount sees all three. Any failure, including a missing
     * profile key when an avatar path is present, is logged rather than thrown.
     */
    private void processAccount(SignalAccountRecord sar) {
        try {
            LOG.info("Process account record");
            sqliteStorageBean.getUserData().storeAccountRecord(sqliteStorageBean.getUserCache().getSelf().requireAci(), sar);
            sqliteStorageBean.preference().storeAccountRecord(sar);
            sqliteStorageBean.account().storeAccountRecord(sar);
            if (sar.getAvatarUrlPath().isPresent()) {
                LOG.info("Account has avatar");
                ProfileKey pk = new ProfileKey(sar.getProfileKey().get());
                storeAvatar(sar.getAvatarUrlPath().get(), pk, sqliteStorageBean.getUserCache().getSelf().recipientKey());
            }
            account = retrieveAccount();
            LOG.info("Inform messageListener about our account");
            // The listener may not be set yet. The account is still stored and cached.
            if (messageListener != null) {
                LOG.severe("We should inform the app about a new account");
                messageListener.updateAccount(account);
            }
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "This is a real major error, please report.", ex);
        }
    }

    /**
     * The download is capped at MAX_FILE_STORAGE (8 * 1024 * 1024 = 8,388,608 bytes). It is
     * decrypted with the contact's profile key while avatarHelper reads it, and the temp file is
     * deleted only after that read.
     */
    void storeAvatar(String urlPath, ProfileKey pk, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile(Path.of(tmpDir), "avt", "prof").toFile();
        legacyAccountManager.getSocket().retrieveProfileAvatar(urlPath, avatarFile, MAX_FILE_STORAGE);
        ProfileCipherInputStream is = new ProfileCipherInputStream(new FileInputStream(avatarFile), pk);
        avatarHelper.setAvatar(recipientKey, is);
        avatarFile.delete();
    }

    /**
     * Same download as storeAvatar, but group avatars are decrypted with the group's secret
     * params, not a profile key. The file is read fully into memory first, bounded by the same
     * MAX_FILE_STORAGE limit.
     */
    Path storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        // there is a special group avatar fetch needed
        File avatarFile = Files.createTempFile(Path.of(tmpDir), "avt", "prof").toFile();
        legacyAccountManager.getSocket().retrieveProfileAvatar(urlPath, avatarFile, MAX_FILE_STORAGE);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);
        LOG.info("Store group avatar, encbsize = " + encryptedBytes.length + " and decbsize = " + decryptedBytes.length);
        ByteArrayInputStream is = new ByteArrayInputStream(decryptedBytes);
        Path destination = avatarHelper.setAvatar(recipientKey, is);
        avatarFile.delete();
        return destination;
    }

    private void processStoryDistributionList(SignalStoryDistributionListRecord ssdl) {
        String name = ssdl.getName();
        byte[] ident = ssdl.getIdentifier();
        List<SignalServiceAddress> recipients = ssdl.getRecipients();
        List<String> recps = new LinkedList<>();
        for (SignalServiceAddress ssa : recipients) {
            recps.add(ssa.getIdentifier());
        }
        StoryDistributionList sdl = new StoryDistributionList(name, ident, recps);
        messageListener.gotStoryDistributionList(sdl);
    }

    /**
     * Always ends with a local row for this master key, creating one if needed. The server
     * response only refreshes it. A bad master key is rethrown as IOException, so callers handle
     * one exception type.
     */
    public GroupRecord retrieveGroupFromMasterKeyBytes(byte[] masterKeyBytes) throws IOException {
        try {
            LOG.info("We will ask the server to retrieve a group with known master key");
            GroupMasterKey groupMasterKey = new GroupMasterKey(masterKeyBytes);

            DecryptedGroup x = requestDecryptedGroup(groupMasterKey);
            GroupRecord group = null;
            // The local row must exist before the avatar is stored, because the avatar is filed
            // under this group's recipient key.
            group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            if (group == null) {
                group = createNewGroup(masterKeyBytes);
            }
            String avatarPathString = null;
            if (x != null) {
                // if we did not get a response, we should return he group as we know it in the database

                LOG.fine("We will update group named " + x.getTitle());
                String avatarUrl = x.getAvatar();
                LOG.info("finer for " + x.getTitle() + " = " + avatarUrl);
                if (!avatarUrl.isEmpty()) {
                    Path avatarPath = storeGroupAvatar(avatarUrl, GroupSecretParams.deriveFromMasterKey(groupMasterKey), group.recipient().key());
                    avatarPathString = avatarPath.toString();

                }
                sqliteStorageBean.getGroupData().updateWithAvatar(groupMasterKey, x, avatarPathString);
                // The group is re-read after updateWithAvatar so the caller gets the stored title
                // and avatar path, not the record from before the update. When the server gives
                // nothing, the stored or newly created record is returned as is.
                group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            } else {
                LOG.info("No decrypted group could be obtained for this group. Return stored version.");
            }
            return group;
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    /**
     * Makes a placeholder group row that holds only the master key. Title and avatar arrive later
     * through updateWithAvatar.
     */
    private GroupRecord createNewGroup(byte[] mkb) {
        // Each placeholder gets a fresh random 32-byte storage id, so two placeholders never share
        // the id of an existing storage record.
        byte[] idb = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(idb);
        StorageId id = StorageId.forGroupV2(idb);
        GroupV2Record.Builder builder = GroupV2Record.newBuilder();
        builder.setMasterKey(ByteString.copyFrom(mkb));
        SignalGroupV2Record storageRecord = new SignalGroupV2Record(id, builder.build());
        GroupKey key = sqliteStorageBean.getGroupData().createOrUpdate(storageRecord);
        GroupRecord group = sqliteStorageBean.getGroupData().findByKey(key);
        return group;
    }

    public GroupRecord retrieveGroupByGroupKey(GroupKey groupKey) throws IOException {
        GroupRecord existing = sqliteStorageBean.getGroupData().findByKey(groupKey);
        return retrieveGroupFromMasterKeyBytes(existing.masterKeyBytes());
    }

    // fetch master key, call retrieve Group messages
    public GroupRecord retrieveGroupByRecipientKey(RecipientKey recipientKey) throws IOException {
        GroupRecord existing = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);

        return retrieveGroupFromMasterKeyBytes(existing.masterKeyBytes());
    }

    private String getReadableInfo(DeviceInfo dev) {
        if (dev == null) {
            return "NULL Device!";
        }
        return "Device with id " + dev.getId() + " and name " + dev.getName() + ", "
                + "created at " + dev.getCreated() + ", last seen at " + dev.getLastSeen();
    }

    protected MessageContentProcessor getMessageContentProcessor() {
        return signalBridge.getMessageContentProcessor();
    }

    // receiving ViewOnce message from another devices that tells us
    // user has looked at the message
    private void processViewOnce(SignalServiceProtos.SyncMessage.ViewOnceOpen msg) {
        String sender = msg.getSenderAci();
        long timestamp = msg.getTimestamp();
        LOG.info("ViewOnce received for message from " + sender + " and ts = " + timestamp);
        Optional<UserRecord> user = userService.getUserByAci(ServiceId.ACI.parseOrNull(sender));

        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData()
                .getByFromRecipientKeyAndDateSent(user.get().recipient().key(), timestamp);
        sqliteStorageBean.getMessageData().markRead(messageRecord.key(), true);
        messageRecord = sqliteStorageBean.getMessageData()
                .getByFromRecipientKeyAndDateSent(user.get().recipient().key(), timestamp);
        messageListener.gotUpdatedMessageRecord(getMessageRecordFromDb(messageRecord));
    }

    // processing ViewOnce notification from other client, I.e., I tell my client that user
    // looked at it
    @Override
    public void clientViewedOnce(MessageKey key) {
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(key);
        sqliteStorageBean.getMessageData().markRead(key, true);
        messageRecord = sqliteStorageBean.getMessageData().findByKey(key);
        messageListener.gotUpdatedMessageRecord(getMessageRecordFromDb(messageRecord));
        UserRecord userRecord = userService.getUserByUserKey(messageRecord.senderKey());
        sendViewOnceMessage(messageRecord.dateSent(), userRecord.aci());
    }

    /**
     * BLOCK and ACCEPT share one path and differ only in the block flag. A thread ACI takes
     * precedence over a group id. DELETE is handled separately, and other types do nothing.
     */
    private void processMessageRequestResponse(SignalServiceProtos.SyncMessage.MessageRequestResponse msg) {
        LOG.info("Need to process a messagerequestresponse of type " + msg.getType());
        boolean block = msg.getType().equals(SignalServiceProtos.SyncMessage.MessageRequestResponse.Type.BLOCK);
        if (block || msg.getType().equals(SignalServiceProtos.SyncMessage.MessageRequestResponse.Type.ACCEPT)) {
            if (msg.hasThreadAci()) {
                String aci = msg.getThreadAci();
                blockUserByAci(ServiceId.ACI.parseOrNull(aci), block);
            } else if (msg.hasGroupId()) {
                byte[] gid = msg.getGroupId().toByteArray();
                blockGroupById(gid, block);
            }
        }
        if (msg.getType().equals(SignalServiceProtos.SyncMessage.MessageRequestResponse.Type.DELETE)) {
            byte[] groupid = msg.getGroupId().toByteArray();
            GroupRecord group = getGroupByGroupIdentifier(groupid);
            //TODO NEED TO DELETE THREAD
            messageListener.deleteGroupRecord(group);
        }
    }

    /**
     * The same block flag is applied to every listed ACI and group id.
     */
    private void processSyncBlocked(SignalServiceProtos.SyncMessage.Blocked blocked, boolean block) {
        ProtocolStringList acisList = blocked.getAcisList();
        for (String aci : acisList) {
            blockUserByAci(ServiceId.ACI.parseOrNull(aci), block);
        }
        List<ByteString> groupIdsList = blocked.getGroupIdsList();
        for (ByteString bs : groupIdsList) {
            blockGroupById(bs.toByteArray(), block);
        }
    }

    /**
     * Returns false when the ACI matches no stored user, so nothing is changed or reported. The
     * user is re-read after setBlocked so the listener gets the new state.
     */
    private boolean blockUserByAci(ServiceId.ACI aci, boolean blocked) {
        Optional<UserDbRecord> user = userService.getDbUserByAci(aci);
        if (user.isPresent()) {
            LOG.info("We have to " + (blocked ? " block " : " accept ") + aci);
            sqliteStorageBean.getRecipientData().setBlocked(user.get().recipientKey(), blocked);
            messageListener.updateUser(userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByKey(user.get().key())));
            return true;
        } else {
            LOG.info("We have to " + (blocked ? " block " : " accept ") + aci + " but have no clue about this user.");
        }
        return false;
    }

    /**
     * Returns false for an unknown group. The group is re-fetched after setBlocked so the listener
     * sees the updated blocked flag.
     */
    private boolean blockGroupById(byte[] groupIdentifier, boolean block) {
        GroupRecord target = getGroupByGroupIdentifier(groupIdentifier);
        LOG.info("Need to " + (block ? "block " : "unblock ") + target);
        if (target == null) {
            LOG.info("We don't know a group with identifier " + Arrays.toString(groupIdentifier));
            return false;
        } else {
            sqliteStorageBean.getRecipientData().setBlocked(target.recipient().key(), block);
            messageListener.updateGroupRecord(getGroupByGroupIdentifier(groupIdentifier));
            return true;
        }
    }

    /**
     * The sender key is stored under the sender's service id and device id. Processing runs under
     * the shared lock.
     */
    private void handleSenderKeyDistributionMessage(SignalServiceProtos.Envelope envelope, ServiceId serviceId, int deviceId, SenderKeyDistributionMessage message, SignalServiceAccountDataStore senderKeyStore) {
        LOG.info("Handle SKDM for " + serviceId);
        SignalProtocolAddress sender = new SignalProtocolAddress(serviceId.toString(), deviceId);
        new SignalGroupSessionBuilder(lock, new GroupSessionBuilder(senderKeyStore)).process(sender, message);
    }

    void processCallEnded(CallDbRecord dbRecord) {
        CallRecord record = callService.getCallRecordFromDb(dbRecord);
        LOG.info("Call done, send record to Wave!");
        messageListener.gotCallRecord(record);
    }

    /**
     * Maps an envelope type to the matching ciphertext message type.
     */
    private static int envelopeTypeToCiphertextMessageType(int envelopeType) {
        // Envelope types 1, 6 and any value not listed map to other codes, while 3 and 8 pass
        // through unchanged. Every unmatched envelope type falls back to 2.
        switch (envelopeType) {
            case 1:
                return 2;
            case 3:
                return 3;
            case 6:
                return 7;
            case 8:
                return 8;
        }
        return 2;
    }

}
