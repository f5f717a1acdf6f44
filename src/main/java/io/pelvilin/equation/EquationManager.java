package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.AccountPart;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.bot.SomeScript;
import io.pelvilin.equation.call.CallService;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.mediaserver.LocalMediaServer;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.provision.ProvisioningManager;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.AvatarHelper;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.SignalServiceMessageReceiver;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.groupsv2.ClientZkOperations;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Operations;
import org.whispersystems.signalservice.api.messages.multidevice.DeviceInfo;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;
import org.whispersystems.signalservice.internal.push.WhoAmIResponse;

public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    /**
     * Single thread, so submitted tasks run one at a time in submission order.
     */
    final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor();

    private GroupsV2Operations groupsV2Operations;

    private WaveStore aciStore;
    private WaveStore pniStore;
    private final SqliteStorageBean sqliteStorageBean;
    SignalServiceDataStore signalServiceDataStore;

    private Account account;

    private CredentialsProvider credentialsProvider;

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    static long MAX_FILE_STORAGE = 8*1024*1024L;

    private final LockImpl lock;

    public Path SIGNAL_FX_ATTACHMENT_DIR;

    public Path SIGNAL_FX_STICKERPACK_DIR;

    private LongProperty lastSyncContactRequest = new SimpleLongProperty();
    private LongProperty lastSyncContactResponse = new SimpleLongProperty();
    private boolean firstRun = false;

    StorageKey storageKey = null;
    long storageKeyReceived = 0L;

    MessagingClient messageListener;

    private SignalServiceMessageReceiver serviceReceiver;
    public SignalServiceMessageSender sender;

    private SignalServiceAddress mySignalServiceAddress;
    private ProvisioningManager provisioningManager;

    AccountManager legacyAccountManager;
    public SignalServiceAccountManager accountManager;
    private WaveCallManager waveCallManager;

    private AvatarHelper avatarHelper;
    public StorageManager storageManager;
    public ProfileManager profileManager;
    public final CheatManager cheatManager;

    private Supplier<Boolean> fatalErrorSupplier;
    private Consumer<String> restartRequestConsumer;
    public final Path storageRoot;

    private final CallService callService;
    private final UserService userService;
    private final StoryService storyService;

    private SignalBridge signalBridge;

    int localDeviceId;

    /**
     * Falls back to "/tmp" when java.io.tmpdir is not set.
     */
    static final String tmpDir = System.getProperty("java.io.tmpdir", "/tmp");
    private GroupManager groupManager;

    private LocalMediaServer lms;
    private final Map<String, Object> configurationMap;
    private final Lock creationLock = new ReentrantLock();
    /**
     * Read and written only while creationLock is held, and signalled through createdCondition.
     */
    private boolean created = false;
    private final Condition createdCondition = creationLock.newCondition();
    private MessageCollector messageCollector;
    static final int MAX_FAILURES = 10;

    public EquationManager() {
        this(java.util.Map.of());
    }

    public EquationManager(Map<String, Object> config) {
        this(new SqliteStorageBean(), config);
    }

    public EquationManager(SqliteStorageBean sqliteStorageBean) {
        this(sqliteStorageBean, java.util.Map.of());
    }

    public EquationManager(SqliteStorageBean sqliteStorageBean, Map<String, Object> config) {
        this.configurationMap = config;
        parseConfiguration(config);
        this.sqliteStorageBean = sqliteStorageBean;
        this.storageRoot = sqliteStorageBean.getStorageRoot();
        LOG.info("Starting EquationManager with storageroot = " + this.storageRoot);
        // Both stores share the same storage bean, and signalServiceDataStore wraps them. They
        // must exist before SignalBridge is built below.
        aciStore = new WaveStore(WaveStore.Type.ACI, sqliteStorageBean);
        pniStore = new WaveStore(WaveStore.Type.PNI, sqliteStorageBean);
        signalServiceDataStore = new SignalServiceDataStoreImpl(aciStore, pniStore);
        avatarHelper = new AvatarHelper(this.storageRoot);
        this.cheatManager = new CheatManager(this);
        userService = new UserService(sqliteStorageBean.getBadgeData(), sqliteStorageBean.getRecipientData(), sqliteStorageBean.getUserData(), avatarHelper);
        callService = new CallService(sqliteStorageBean.getCallData(), sqliteStorageBean.getUserData(), userService);
        storyService = new StoryService(this, sqliteStorageBean.getMessageData());
        signalBridge = new SignalBridge(this, config, signalServiceDataStore, storyService, userService);
        waveCallManager = new WaveCallManager(this, sqliteStorageBean.getCallData(), this.userService);
        profileManager = new ProfileManager(this, sqliteStorageBean);
        SIGNAL_FX_ATTACHMENT_DIR = storageRoot.resolve("attachments");
        SIGNAL_FX_STICKERPACK_DIR = storageRoot.resolve("stickerpack");
        // Only the attachments directory is created here. The stickerpack path is only resolved.
        SIGNAL_FX_ATTACHMENT_DIR.toFile().mkdirs();
        lock = new LockImpl();

        // postInit must stay the last step: its thread reads aciStore, sqliteStorageBean and other
        // fields assigned above. The constructor returns before that thread finishes, and the
        // returned future is not kept.
        checkNetwork();
        this.postInit();
    }

    public void shutdown() {
        // lms is null until postInit has reached the media server step.
        if (lms != null) {
            lms.shutdown();
        }
    }

    public Map<String, Object> getConfiguration() {
        return configurationMap;
    }

    public SignalServiceDataStore getRootStore() {
        return signalServiceDataStore;
    }

    // Finishes setup on a background thread and signals createdCondition once done.
    private CompletableFuture<Void> postInit() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Runs on its own thread while holding creationLock, so initialize and startListening
        // cannot get past their wait until it finishes. created is set and signalled only on
        // success: if any step throws, created stays false and waiters in those methods keep
        // waiting.
        Thread thread = new Thread(() -> {
            creationLock.lock();
            try {
                if (aciStore == null) {
                    aciStore = new WaveStore(WaveStore.Type.ACI, sqliteStorageBean);
                }

                String script = System.getProperty("wave.runscript");
                LOG.info("SCRIPT = " + script);
                if (script != null) {
                    LOG.warning("RUNNING SCRIPT: " + script);
                    SomeScript some = new SomeScript(this.sqliteStorageBean, aciStore);
                    some.runPostInit();
                }

                credentialsProvider = aciStore.getCredentialsProvider();
                // The address and device id are set only for a provisioned store. Otherwise
                // localDeviceId stays 0, and isPrimaryDevice then returns false.
                if (this.isProvisioned()) {
                    mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
                    localDeviceId = credentialsProvider.getDeviceId();
                }

                lms = new LocalMediaServer(this);
                LOG.info("mediaserver started");
                future.complete(null);
                LOG.info("set created true");
                this.created = true;
                this.createdCondition.signalAll();
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Error postInit Equation", e);
                future.completeExceptionally(e);
            } finally {
                creationLock.unlock();
            }

        }, "Equation-postinit");
        thread.start();
        return future;
    }

    @Override
    public boolean initialize() {
        LOG.info("Equation initialize will now be called. FirstRun? " + firstRun);
        try {
            creationLock.lock();
            // Loop rather than a single await so a spurious wakeup re-checks created. Fields
            // written by postInit under the same lock are visible once this returns.
            while (!this.created) {
                LOG.info("We need to wait until we are really created");
                createdCondition.await();
            }
            LOG.info("We are created, continue now");
            // Returns false when no ACI is stored, before any network call is made.
            if (credentialsProvider.getAci() == null) {
                LOG.info("We have no account info, stop initialize");
                return false;
            }
            if (accountManager == null) {
                LOG.info("We don't have an accountManager yet, create one.");
                LOG.info("CP aci = " + credentialsProvider.getAci());
                accountManager = createAccountManager();
            }
            this.storageKey = sqliteStorageBean.storage().getStorageKey();
            this.storageManager = new StorageManager(this);
            LOG.info("All good, we have an AccountManager: " + accountManager);
            LOG.info("Get our sendercertificate");
            byte[] senderCertificate = accountManager.getSenderCertificate();
            // The sender certificate is stored before the connection is ensured.
            UnidentifiedAccessUtil.setSenderCertificate(senderCertificate);
            LOG.fine("Ensure we are connected");
            ensureConnected();
            accountManager.getRemoteConfig();

            // legacyAccountManager is assigned by createAccountManager, together with
            // accountManager.
            String cap = legacyAccountManager.registerCapabilities();
            LOG.info("Result of registerCapabilities = " + cap);
            // If no PNI is stored, it is fetched from the server, saved, and credentialsProvider
            // is reloaded so later users get the PNI. If the lookup fails, initialization goes on
            // without a PNI.
            if (credentialsProvider.getPni() == null) {
                try {
                LOG.info("We have no PNI in the credentials, ask accountManager");
                WhoAmIResponse whoAmI = accountManager.getWhoAmI();
                String myPni = whoAmI.getPni();
                aciStore.setPni(myPni);
                credentialsProvider = aciStore.getCredentialsProvider();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "No local PNI, and no answer from whoami", ex);
                }
            }

            // Built after the PNI refresh, so it receives the reloaded credentials provider.
            groupManager = new GroupManager(this, sqliteStorageBean, legacyAccountManager, credentialsProvider);
            LocalDate.now(ZoneId.of("UTC")).toEpochDay();
            LOG.info("Check devices");
            this.checkDevices();

            // Only linked devices (id other than 1) sync storage and ask for a storage key, and
            // the key is requested only while no master key is stored.
            if (!isPrimaryDevice()) {
                this.syncStorage();
                if (sqliteStorageBean.account().getMasterKey() == null) {
                    LOG.info("We don't have a storage masterkey yet, requesting one.");
                    this.requestStorageKey();
                } else {
                    LOG.info("We already have a masterkey");
                }
            }
            String script = System.getProperty("wave.runscript");
            LOG.info("script? " + script);
            if (script != null) {
                SomeScript some = new SomeScript(this.sqliteStorageBean, aciStore);
                some.runInitialize();
            }
            return true;
        } catch (AuthorizationFailedException afe) {
            LOG.log(Level.SEVERE, "Failed authorization, key changed?", afe);
            throw new IllegalArgumentException("Authorization failed", afe);
        } catch (IOException ex) {
            ex.printStackTrace();
            LOG.severe("We are offline!");
            System.err.println("We're offline. Not much we can do now!");
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            LOG.log(Level.SEVERE, "Lock issue!", ex);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unknown/unexpected throwable!", t);
        } finally {
            creationLock.unlock();
        }
        return false;

    }

    private boolean isPrimaryDevice() {
        return this.localDeviceId == 1;
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }

    public SignalServiceAccountManager getAccountManager() {
        return accountManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public UserService getUserService() {
        return this.userService;
    }

    public WaveCallManager getWaveCallManager() {
        return waveCallManager;
    }

    void setSignalBridge(SignalBridge bridge) {
        this.signalBridge = bridge;
    }

    public SignalBridge getSignalBridge() {
        return this.signalBridge;
    }


    @Override
    public boolean isProvisioned() {
        return aciStore.isInitialized();
    }

    public boolean isValid() {
        return true;
    }

    public String getMyUuid() {
        // A null ACI makes this throw a NullPointerException.
        return this.credentialsProvider.getAci().uuid().toString();
    }

    @Override
    public UserRecord getSelf() {
        return this.userService.getUserRecordFromDb(this.sqliteStorageBean.getUserCache().getSelf());
    }

    @Override
    public Account getAccount() {
        // Built on first call and cached afterwards. Later changes to preferences or username do
        // not show in the returned object.
        if (account == null) {
            account = retrieveAccount();
        }
        return account;
    }

    /**
     * If there is no user row for our own ACI yet, one is stored first. The account is then filled
     * from the account part, credentials and preferences.
     */
    private Account retrieveAccount() {
        Account me = new Account();
        CredentialsProvider cp = aciStore.getCredentialsProvider();
        UserDbRecord myRecord = sqliteStorageBean.getUserData().findByAci(cp.getAci());
        LOG.finer("Got userrecord for " + cp.getAci() + ": " + myRecord);
        if (myRecord == null) {
            // No record for ourselves yet: create it
            sqliteStorageBean.getUserData().store(cp.getAci(), cp.getE164(), true);
            myRecord = sqliteStorageBean.getUserData().findByAci(cp.getAci());
        }

        AccountPart accountPart = sqliteStorageBean.getUserData().getAccountPart(cp.getAci());
        me.fillFromAccountPart(accountPart);
        me.setAci(cp.getAci());
        me.setPni(cp.getPni());
        me.setE164(cp.getE164());
        Preferences preferences = sqliteStorageBean.preference().getPreferences();
        me.fillFromPreferences(preferences);
        me.setUsername(sqliteStorageBean.account().getUsername());
        me.setUsernameLink(sqliteStorageBean.account().getUsernameLink());
        if (me.getUsernameLink() != null) {
            LOG.info("Retrieving account with usernamelink = " + me.getUsernameLink().getLink());
        } else {
            LOG.info("No usernamelink for this account");
        }
        me.setAvatarPath(avatarHelper.getAvatarFile(accountPart.recipientKey()).toString());
        LOG.info("Got avatar path: " + me.getAvatarPath());
        return me;
    }

    @Override
    public void setMessageListener(MessagingClient mc) {
        this.messageListener = mc;
        signalBridge.setMessagingClient(mc);
    }

    public void ensureConnected() throws IOException {
        signalBridge.ensureConnected();
    }

    public SignalServiceAccountManager createAccountManager() {
        SignalServiceConfiguration ssc = this.getSignalServiceConfiguration();
        return createAccountManager(ssc);
    }

    private boolean useQuic = false;

    /**
     * val only affects logging. Every call sets the wave.quic system property to true, and useQuic
     * is not changed here.
     */
    public void useGrpc(boolean val) {
            LOG.info("set GRPC usage to " + val);
            if (val) {
                LOG.warning("GRPC is hard disabled in this versus of equation");
            }
            LOG.info("Unrelaed, we now set quic to true");
            System.setProperty("wave.quic", "true");
    }

    /**
     * Each call replaces groupsV2Operations and legacyAccountManager as well as building the
     * returned manager. resetAccountManager therefore refreshes all three.
     */
    public SignalServiceAccountManager createAccountManager(SignalServiceConfiguration ssc) {
        groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(ssc), 1000);
        SignalServiceAccountManager answer = new SignalServiceAccountManager(ssc, credentialsProvider, SignalBridge.SIGNAL_USER_AGENT, groupsV2Operations, true, this.signalBridge.getNetworkAPI(), useQuic);
        legacyAccountManager = new AccountManager(ssc, credentialsProvider, this.signalBridge.getNetworkAPI());
        return answer;
    }


    private void checkDevices() {
        try {
            String myUuid = aciStore.getMyUuid();
            List<Integer> candidateKnownDevices = aciStore.getSubDeviceSessions(myUuid);
            // Only sub-device ids that still have a live session count as known.
            List<Integer> knownDevices = new ArrayList<>();
            for (int devid : candidateKnownDevices) {
                if (aciStore.containsSession(new SignalProtocolAddress(myUuid, devid))) {
                    knownDevices.add(devid);
                }
            }
            // Fetched before any session is archived, so an IOException here leaves every local
            // session unchanged.
            List<DeviceInfo> devices = accountManager.getDevices();
            // The ids are narrowed from long to int so they compare with the locally stored
            // session ids.
            List<Integer> newDevices = devices.stream().map(d -> (int) d.getId()).toList();
            // Devices that still hold a local session but that the server no longer lists. For
            // example, with local id 3, local sessions for [2, 5] and server devices [1, 2, 3, 4],
            // gone is [5] and extra is [4].
            List<Integer> goneDevices = knownDevices.stream().filter(d -> !newDevices.contains(d)).toList();

            List<Integer> extraDevices = newDevices.stream().filter(d -> !knownDevices.contains(d))
                    .filter(d -> d != 1).filter(d -> d != localDeviceId).toList();
            devices.stream().forEach(dev -> LOG.finest("Got device " + dev + " with id " + dev.getId() + ", name = " + dev.getName()));

            LOG.info("local known devices = " + knownDevices);
            LOG.info("remote known devices = " + newDevices);
            // Archive the sessions of devices that are gone
            goneDevices.forEach(dev -> {
                LOG.info("Need to archive removed device " + dev);
                SignalProtocolAddress spa = new SignalProtocolAddress(myUuid, dev);
                aciStore.archiveSession(spa);
            });
            extraDevices.forEach(d -> {
                // A failure on one device is logged and the loop goes on with the remaining
                // devices.
                try {
                    this.handleNewDevice(d);
                } catch (Throwable t) {
                    LOG.info("Problem getting info about device " + d);
                    t.printStackTrace();
                    Optional<DeviceInfo> problemDevice = devices.stream().filter(dev -> (int) dev.getId() == d).findFirst();
                    if (problemDevice.isPresent()) {
                        LOG.warning("Device with issues = " + getReadableInfo(problemDevice.get()));
                    } else {
                        LOG.severe("Can't even find that device!");
                    }

                }
            });
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            creationLock.lock();
            while (!this.created) {
                LOG.info("We need to wait until we are really created");
                createdCondition.await();
            }
            LOG.info("We are created, all good.");
            // The collector is created and started before the bridge starts listening, so incoming
            // messages already have a collector. It receives whatever listener setMessageListener
            // set before this call.
            this.messageCollector = new MessageCollector(this.messageListener, sqliteStorageBean.getMessageData(), this.storyService, this::getMessageRecordFromDb);
            messageCollector.start();
            ensureConnected();
            signalBridge.startListening();
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            creationLock.unlock();
        }
    }

    public void resetAccountManager() {
        this.accountManager = createAccountManager();
    }

    public void requestStorageKey() throws IOException {
        this.signalBridge.requestStorageKey();
    }

    @Override
    public void setOnFatalError(Supplier<Boolean> sup) {
        this.fatalErrorSupplier = sup;
    }

    @Override
    public void setOnRestartRequest(Consumer<String> p) {
        this.restartRequestConsumer = p;
    }

    public MessageCollector getMessageCollector() {
        return this.messageCollector;
    }

    public MessageRecord getMessageRecordFromDb(MessageDbRecord db) {
        // Sender and channel are resolved from the stored keys, and the receiver key is carried
        // over unchanged.
        UserRecord sender = this.userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByKey(db.senderKey()));
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(db.receiverKey());
        return new MessageRecord(db.key(), channelKey, sender, db.receiverKey(), db.body(), db.bodyRanges(), db.dateSent(), db.dateReceived(), db.receiptType(), db.receiptTimestamp(), db.expiresIn(), db.expireStarted(), db.storyType(), db.infoMessage(), db.read(), db.viewOnce(), db.flags(), db.originalMessageKey());
    }

    public void sendSyncMessage(SignalServiceSyncMessage message) throws IOException {
        signalBridge.sendSyncMessage(message);
    }

    @Override
    public void sendTypingMessage(RecipientKey recipientKey, boolean typing) throws IOException {
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(recipientKey);
        // Group recipients get a group typing message. Everyone else is addressed by their service
        // id.
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
            signalBridge.sendGroupTypingMessage(groupRecord, typing);
        } else {

            // Throws NoSuchElementException when the user has no service id.
            ServiceId serviceId = userService.getUserByRecipientKey(recipientKey).getServiceId().get();
            signalBridge.sendTypingMessage(serviceId, typing);
        }
    }

    @Deprecated
    private void sendTypingMessage(ServiceId serviceId, boolean typing) throws IOException {
        signalBridge.sendTypingMessage(serviceId, typing);
    }

    @Override
    public long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp, List<Attachment> attachment) throws IOException {
        return signalBridge.sendMessage(receiverKey, waveMessage, timestamp, attachment);
    }

}
