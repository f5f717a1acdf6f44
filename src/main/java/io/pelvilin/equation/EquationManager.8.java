package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.BackupExporter;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2AuthorizationString;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.exceptions.NotInGroupException;

public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    private boolean useQuic = false;
    private final SqliteStorageBean sqliteStorageBean;
    private Account account;
    MessagingClient messageListener;
    AccountManager legacyAccountManager;
    public SignalServiceAccountManager accountManager;
    public StorageManager storageManager;
    public final CheatManager cheatManager;
    private final StoryService storyService;

    private SignalBridge signalBridge;

    int localDeviceId;

    /**
     * Derives the group's secret params from its master key and fetches the decrypted group state
     * from the groups service. Returns null when the server reports that we are not a member; any
     * other I/O, state or verification failure is logged and rethrown as IllegalArgumentException.
     */
    private DecryptedGroup requestDecryptedGroup(GroupMasterKey groupMasterKey) {
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(groupMasterKey);
        int days = (int) LocalDate.now(ZoneId.of("UTC")).toEpochDay();
        GroupsV2AuthorizationString authorization = legacyAccountManager.getAuthorization(groupSecretParams);
        try {
            DecryptedGroup dgroup = accountManager.getGroupsV2Api().getGroup(groupSecretParams, authorization);
            return dgroup;
        } catch (NotInGroupException e) {
            LOG.info("We were requested to decrypt a group that we're not a member of, return null");
            return null;
        } catch (IOException | InvalidGroupStateException | VerificationFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    private List<Consumer<Boolean>> networkListeners = new LinkedList<>();

    /**
     * Add a listener that is called with the current network status right away
     * and again whenever the network status changes.
     */
    @Override
    public boolean addNetworkListener(Consumer<Boolean> listener) {
        // The listener gets the current status before it is registered, so it has a value even if
        // the status never changes. This first call runs on the caller's thread; later calls come
        // from the NetworkMonitor thread.
        listener.accept(networkStatus);
        return networkListeners.add(listener);
    }

    public boolean removeNetworkListener(Consumer<Boolean> listener) {
        return networkListeners.remove(listener);
    }

    /**
     * Starts as true, so listeners added before the first probe finishes are told the network is
     * up.
     */
    public boolean networkStatus = true;
    private final Object networkLock = new Object();

    /**
     * Wakes up the network monitor so it checks the network status right away
     * instead of waiting for its next periodic check.
     */
    public void hardCheckNetwork() {
        synchronized (networkLock) {
            networkLock.notifyAll();
        }
    }

    private void checkNetwork() {
        Thread thread = new Thread("NetworkMonitor") {
            @SuppressWarnings("SleepWhileInLoop")
            @Override
            public void run() {
                InetAddress inetAddress = null;
                try {
                    // If this lookup fails, the address stays null and the loop retries the lookup
                    // on each check.
                    inetAddress = InetAddress.getByName("www.google.com");
                } catch (UnknownHostException ex) {
                    LOG.log(Level.SEVERE, "Can't resolve www.google.com", ex);
                }
                while (true) {
                    try {
                        LOG.info("Ping network. Previous status was " + networkStatus);
                        boolean newStatus;
                        synchronized (networkLock) {
                            // Blocks for up to 10 seconds, or less if hardCheckNetwork wakes it.
                            // The lock is held only for this wait, not for the probe below.
                            networkLock.wait(10000);
                            newStatus = false;
                        }
                        try {
                            if (inetAddress == null) {
                                inetAddress = InetAddress.getByName("www.google.com");
                            }
                            // The network counts as up only if a TCP connection to port 443
                            // succeeds. Any failure, including a failed lookup, counts as down.
                            Socket socket = new Socket(inetAddress, 443);
                            newStatus = socket.isConnected();
                            socket.close();
                        } catch (Throwable th) {
                            newStatus = false;
                            // reset the address so it is resolved again on the next check
                            inetAddress = null;
                        }
                        // Listeners are notified only when the status flips, not on every probe.
                        if (newStatus != networkStatus) {
                            LOG.info("NetworkStatus changed from " + networkStatus + " to " + newStatus);
                            networkStatus = newStatus;

                            LOG.info("Notified websockets, now notify listeners");
                            for (Consumer<Boolean> listener : networkListeners) {
                                listener.accept(newStatus);
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Maps a protocol body-range style number to a local style. 0 and any unknown number map to
     * NONE with a warning.
     */
    public BodyRange.Style getStyleFromProto(int protoStyle) {
        LOG.finest("Need to process proto BodyRange with style = " + protoStyle);
        BodyRange.Style style = switch (protoStyle) {
            case 1 ->
                BodyRange.Style.BOLD;
            case 2 ->
                BodyRange.Style.ITALIC;
            case 3 ->
                BodyRange.Style.SPOILER;
            case 4 ->
                BodyRange.Style.STRIKETHROUGH;
            case 5 ->
                BodyRange.Style.MONOSPACE;
            default -> {
                LOG.warning("Unrecognized style: " + protoStyle);
                yield BodyRange.Style.NONE;
            }
        };
        return style;
    }

    /**
     * A quote points at the original message by its sent timestamp and its author. The sender must
     * have a service id, because Optional.get throws when it is empty. Only text and body ranges
     * are carried; attachments and mentions are sent as empty lists.
     */
    public SignalServiceDataMessage.Quote createQuote(MessageDbRecord quoteRecord) {
        UserKey senderKey = quoteRecord.senderKey();
        UserDbRecord senderRecord = sqliteStorageBean.getUserData().findByKey(senderKey);

        long id = quoteRecord.dateSent();
        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();
        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br : quoteRecord.bodyRanges()) {
            bodyRanges.add(signalBridge.createBodyRange(br));
        }
        SignalServiceDataMessage.Quote quote = new SignalServiceDataMessage.Quote(
                id,
                author,
                text,
                List.of(),
                List.of(),
                SignalServiceDataMessage.Quote.Type.NORMAL,
                bodyRanges
        );
        return quote;
    }

    public ServiceId getServiceId(RecipientKey recipientKey) {
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
        // Returns null when the user has no service id.
        return user.getServiceId().orElse(null);
    }

    @Override
    public Username reserveUsername(String nick) {
        LOG.info("Need to create a username");
        UsernameService usernameService = new UsernameService(signalBridge.getNetworkAPI());
        Username answer = usernameService.generateUsername(nick);
        return answer;
    }

    @Override
    public boolean confirmReservation(Username reservedUsername) {
        LOG.info("Need to confirm " + reservedUsername);
        UsernameService usernameService = new UsernameService(signalBridge.getNetworkAPI());
        UsernameLink link = usernameService.confirmUsername(reservedUsername);
        account.setUsername(reservedUsername.getUsername());
        account.setUsernameLink(link);

        storeUsernameForAccountKVS(reservedUsername, link);

        try {
            storageManager.updateStorageAccount(account);
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        messageListener.updateAccount(retrieveAccount());

        return true;
    }

    @Override
    public void updateUsernameLink(UsernameLink link) {
        // The link is written locally first and the account is reloaded afterwards, so the pushed
        // account and the listener both see the stored values.
        storeUsernameLinkForAccountKVS(link);
        account = retrieveAccount();
        try {
            storageManager.updateStorageAccount(account);
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        messageListener.updateAccount(account);
    }

    @Override
    public String searchByUsername(String username) {
        LOG.info("Search for " + username);
        UsernameService usernameService = new UsernameService(signalBridge.getNetworkAPI());
        return usernameService.getAciByUsername(username);
    }

    private void storeUsernameForAccountKVS(Username username, UsernameLink link) {
        LOG.info("Storing usernameinfo into account kvs");
        sqliteStorageBean.account().setUsername(username.getUsername());
        storeUsernameLinkForAccountKVS(link);
    }

    private void storeUsernameLinkForAccountKVS(UsernameLink link) {
        // A null link writes nothing, so the previously stored entropy, server id and color stay
        // in place.
        if (link != null) {
            sqliteStorageBean.account().setUsernameLinkEntropy(link.getEntropy());
            sqliteStorageBean.account().setUsernameLinkServerId(link.getServerId());
            sqliteStorageBean.account().setUsernameLinkColor(link.getColor());
        }
    }

    @Override
    public boolean updateNickInfo(ServiceId serviceId, String given, String last, String note) {
        try {
            LOG.info("Equation will update nickinfo");
            // Resolves service id to user, then to recipient, then to the contact's storage id.
            // After the nickname change it syncs storage. Returns false only on I/O or key
            // failures.
            UserKey userKey = sqliteStorageBean.getUserData().getByServiceId(serviceId);
            RecipientKey recipientKey = sqliteStorageBean.getUserData().findByKey(userKey).recipientKey();
            byte[] raw = sqliteStorageBean.getRecipientData().getStorageIdByRecipientKey(recipientKey);
            StorageId storageId = StorageId.forContact(raw);

            storageManager.updateNickName(storageId, given, last, note);
            syncStorage();

            return true;
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @Override
    public boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) {
        try {
            ServiceId serviceId = getServiceId(recipientKey);
            // A recipient without a service id is rejected before storage is touched.
            if (serviceId == null) {
                return false;
            }
            byte[] raw = sqliteStorageBean.getRecipientData().getStorageIdByRecipientKey(recipientKey);
            StorageId storageId = StorageId.forContact(raw);

            storageManager.setMuteUntil(storageId, muteUntil);
            syncStorage();

            return true;
        } catch (IOException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Expects names like "b_1700000000000": it needs at least 3 characters and a leading "b", and
     * the first two characters are skipped. That example yields 1700000000000. Names that don't
     * match, or have a non-numeric tail, yield 0.
     */
    long getFileTimeStamp(File f) {
        String name = f.getName();
        if (name.length() < 3 || !name.startsWith("b")) {
            return 0;
        }
        String timestamp = name.substring(2);
        try {
            long answer = Long.parseLong(timestamp);
            return answer;
        } catch (Throwable th) {
            LOG.log(Level.SEVERE, "Can't retrieve timestamp from file ", th);
            th.printStackTrace();
            return 0;
        }

    }

    /**
     * Backup is enabled, credentials are fetched and the public key is set before the backup is
     * downloaded and imported. Any failure is logged and not propagated.
     */
    public void importCloudBackup() {
        BackupExporter backupExporter = new BackupExporter(this, sqliteStorageBean, signalBridge.getNetworkAPI());
        try {
            backupExporter.enableBackup();
            backupExporter.getAuthCredentials();
            backupExporter.setPublicKey();
            InputStream is = backupExporter.getBackup();
            LOG.info("Got backup, now import it");
            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean);
            backupImporter.importBackup(is);
            LOG.info("Backup is imported");
        } catch (Exception ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the backup from a local file, so none of the cloud setup calls are made.
     */
    public void importFileBackup(Path path) {
        BackupExporter backupExporter = new BackupExporter(this, sqliteStorageBean, signalBridge.getNetworkAPI());
        try {
            InputStream is = backupExporter.getBackup(path);
            LOG.info("Got backup, now import it");
            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean);
            backupImporter.importBackup(is);
            LOG.info("Backup is imported");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void exportCloudBackup() {
        exportCloudBackup(new BackupStatus());
    }

    @Override
    public void exportCloudBackup(BackupStatus backupStatus) {
        exportFileOrCloudBackup(backupStatus, null, true);
    }

    @Override
    public void exportFileBackup(BackupStatus backupStatus, Path path) {
        exportFileOrCloudBackup(backupStatus, path, false);
    }

    /**
     * Status moves PREPARE, CREATE, then UPLOAD or WRITE, then DONE. Any exception sets ERROR
     * instead. The path is used only when cloud is false, and an existing file at it is
     * overwritten.
     */
    private void exportFileOrCloudBackup(BackupStatus backupStatus, Path path, boolean cloud) {
        BackupExporter backupExporter = new BackupExporter(this, sqliteStorageBean, signalBridge.getNetworkAPI());
        try {
            backupStatus.updateStatus(BackupStatus.Status.PREPARE);
            backupStatus.updateStatus(BackupStatus.Status.CREATE);
            InputStream is = backupExporter.createBackup();
            if (cloud) {
                backupStatus.updateStatus(BackupStatus.Status.UPLOAD);
                backupExporter.uploadBackup(is);
            } else {
                backupStatus.updateStatus(BackupStatus.Status.WRITE);
                Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
            }
            backupStatus.updateStatus(BackupStatus.Status.DONE);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            backupStatus.updateStatus(BackupStatus.Status.ERROR);
        }
    }

    public void backupAttachment(AttachmentRecord record) {
        try {
            BackupExporter backupExporter = new BackupExporter(this, sqliteStorageBean, signalBridge.getNetworkAPI());
            backupExporter.copyMedia(record);
        } catch (NonSuccessfulResponseCodeException ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void listMedia() {
        BackupExporter backupExporter = new BackupExporter(this, sqliteStorageBean, signalBridge.getNetworkAPI());
        backupExporter.listMedia();
    }

    InfoMessage createTimerInfoMessage(int timer) {
        return createTimerInfoMessage(timer, null);
    }

    /**
     * A null ACI means the local user changed the timer; a timer of 0 means disappearing messages
     * were turned off. For example, timer 3600 with an ACI gives INFO_TIMER_OTHER carrying the ACI
     * string and "3600".
     */
    public InfoMessage createTimerInfoMessage(int timer, ServiceId.ACI aci) {
        if (aci == null) {
            return timer == 0 ? new InfoMessage(InfoMessage.Type.INFO_TIMER_DISABLED_ME)
                    : new InfoMessage(InfoMessage.Type.INFO_TIMER_ME, String.valueOf(timer));
        }
        return timer == 0 ? new InfoMessage(InfoMessage.Type.INFO_TIMER_DISABLED_OTHER, aci.toString())
                : new InfoMessage(InfoMessage.Type.INFO_TIMER_OTHER, aci.toString(), String.valueOf(timer));
    }

    @Override
    public void processStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender, SignalServiceProtos.StoryMessage msg) {
        storyService.processIncomingStory(envelope, sender, msg);
    }

    @Override
    public void deleteMessagesByRecipientKey(RecipientKey key, long timestamp) {
        RecipientRecord rr = sqliteStorageBean.getRecipientData().findByKey(key);
        if (rr.isGroup()) {
            GroupIdentifier gid = sqliteStorageBean.getGroupData().getGroupByRecipientKey(key).getGroupIdentifier();
            syncDeleteFullGroupConversation(gid.serialize());
        } else {
            String threadId = sqliteStorageBean.getUserData().findByRecipientKey(key).aci().toString();
            syncDeleteFullUserConversation(threadId);
        }
        sqliteStorageBean.getMessageData().deleteByDateAndDestination(timestamp, key);
        messageListener.recipientUpdateNeeded(key);
    }

    public void internalCreateAccount(WaveStore aciStore, WaveStore pniStore) throws IOException {
        // Creates a fresh local account with random ACI and PNI as device 1.
        ServiceId.ACI aci = ServiceId.ACI.from(UUID.randomUUID());
        LOG.info("create ia " + aci);
        ServiceId.PNI pni = new ServiceId.PNI(UUID.randomUUID());

        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        String password = Base64.getEncoder().encodeToString(randomBytes);
        // 16 random bytes encode to 24 Base64 characters ending in "=="; dropping the last two
        // leaves a 22-character password.
        password = password.substring(0, password.length() - 2);
        // nextInt(16384) already gives 0..16383, and the mask keeps the value within 14 bits.
        int registrationId = new SecureRandom().nextInt(16384) & 0x3fff;
        int pniRegistrationId = new SecureRandom().nextInt(16384) & 0x3fff;

        sqliteStorageBean.account().setAci(aci);
        sqliteStorageBean.account().setPni(pni);
        sqliteStorageBean.account().setServicePassword(password);
        sqliteStorageBean.account().setDeviceId(1);
        localDeviceId = 1;
        sqliteStorageBean.account().setRegistrationId(String.valueOf(registrationId));
        sqliteStorageBean.account().setPniRegistrationId(String.valueOf(pniRegistrationId));
        // The stores are reinitialized after the ids are written and before any prekeys are stored
        // in them.
        aciStore.reinitialize();
        pniStore.reinitialize();

        IdentityKeyPair aciKeyPair = generateIdentityKeyPair();
        sqliteStorageBean.account().setAciIdentityPrivateKey(aciKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setAciIdentityPublicKey(aciKeyPair.getPublicKey().serialize());
        IdentityKeyPair pniKeyPair = generateIdentityKeyPair();
        sqliteStorageBean.account().setPniIdentityPrivateKey(pniKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setPniIdentityPublicKey(pniKeyPair.getPublicKey().serialize());

        // Each signed prekey is signed with the identity private key of the same identity, ACI or
        // PNI, and stored in that identity's store.
        SignedPreKeyRecord aciPreKeyRecord = KeyUtil.generateSignedPreKey(aciKeyPair.getPrivateKey());
        System.err.println("acipk = " + aciPreKeyRecord + " with id " + aciPreKeyRecord.getId());
        aciStore.storeSignedPreKey(aciPreKeyRecord.getId(), aciPreKeyRecord);
        SignedPreKeyRecord pniPreKeyRecord = KeyUtil.generateSignedPreKey(pniKeyPair.getPrivateKey());
        System.err.println("pnipk = " + pniPreKeyRecord + " with id " + pniPreKeyRecord.getId());
        pniStore.storeSignedPreKey(pniPreKeyRecord.getId(), pniPreKeyRecord);

        KeyUtil.generateKyberPreKey(aciKeyPair.getPrivateKey());

    }

    public org.signal.libsignal.protocol.IdentityKeyPair generateIdentityKeyPair () {
        return KeyUtil.generateIdentityKeyPair();
    }


    @Override
    public boolean enableCheats(boolean enable) {
        return cheatManager.enableCheats(enable);
    }

    @Override
    public boolean hasCheatsEnabled() {
        return cheatManager.hasCheatsEnabled();
    }

    @Override
    public boolean setCheatFor(String cheat, boolean val) {
        return cheatManager.setCheatFor(cheat, val);
    }

    @Override
    public boolean hasCheatFor(String cheat) {
        return cheatManager.hasCheatFor(cheat);
    }

    private void parseConfiguration(Map<String, Object> cfg) {
        // Reset on every call: a missing or null "useQuic" entry leaves it false. A non-Boolean
        // value throws ClassCastException.
        useQuic = false;
        if (cfg.containsKey("useQuic")) {
            Boolean v = (Boolean) cfg.get("useQuic");
            if (v != null) {
                useQuic = v;
            }
        }
    }

    @Override
    public boolean isEnabledServerProxy() {
        // Treated as disabled when the preference was never set.
        return sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false);
    }

    @Override
    public void setEnableServerProxy(boolean v) {
        sqliteStorageBean.preference().putBoolean("proxyserver.enabled", v);
    }

}
