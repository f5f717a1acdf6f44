/*
 * Connects a messaging client to the Signal service libraries. EquationManager takes calls from
 * the UI through EquationAPI and decrypted incoming content through IncomingSignalAPI. It turns
 * both into reads and writes on the SQLite storage bean, network calls through SignalBridge and
 * the two account managers, and callbacks on the MessagingClient listener. The constructor starts
 * a network monitor thread and a post-init thread, and initialize and startListening block on
 * creationLock until post-init has set created. The credentials provider, account managers,
 * storage key, local device id and protocol lock are shared by the send, sync, group, profile and
 * retry paths, so initialize or createAccount must run before most network methods.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.CreateDistributionListRequest;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipRecord;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.AccountPart;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.BackupExporter;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.bot.SomeScript;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.call.CallService;
import io.pelvilin.equation.groups.GroupChangeFailedException;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.mediaserver.LocalMediaServer;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.SignalEvent;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.model.StoryDistributionList;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.provision.ProvisioningManager;
import io.pelvilin.equation.proxy.WaveProxy;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.AvatarHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolInvalidMessageException;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.profiles.ExpiringProfileKeyCredential;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.libsignal.zkgroup.profiles.ProfileKeyVersion;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.SignalServiceMessageReceiver;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.crypto.ProfileCipher;
import org.whispersystems.signalservice.api.crypto.ProfileCipherInputStream;
import org.whispersystems.signalservice.api.crypto.SignalGroupSessionBuilder;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipher;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.SignalSessionBuilder;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.groupsv2.ClientZkOperations;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2AuthorizationString;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Operations;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.messages.SignalServiceContent;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEditMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.messages.SignalServiceStoryMessage;
import org.whispersystems.signalservice.api.messages.calls.HangupMessage;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.messages.multidevice.DeleteForMeMessage;
import org.whispersystems.signalservice.api.messages.multidevice.DeviceInfo;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfileWrite;
import org.whispersystems.signalservice.api.push.DistributionId;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.ServiceIdType;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.push.exceptions.PushNetworkException;
import org.whispersystems.signalservice.api.push.exceptions.UnregisteredUserException;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;
import org.whispersystems.signalservice.api.storage.SignalContactRecord;
import org.whispersystems.signalservice.api.storage.SignalGroupV2Record;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.SignalStorageRecord;
import org.whispersystems.signalservice.api.storage.SignalStoryDistributionListRecord;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.AttachmentPointerUtil;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.WhoAmIResponse;
import org.whispersystems.signalservice.internal.push.exceptions.NotInGroupException;
import org.whispersystems.signalservice.internal.storage.protos.GroupV2Record;
import org.whispersystems.signalservice.internal.storage.protos.ManifestRecord;
import org.whispersystems.signalservice.internal.util.concurrent.ListenableFuture;

/**
 * Equation main logic class.
 * <p>
 * Implements both the client-facing EquationAPI and the IncomingSignalAPI used for processing
 * incoming Signal content. Holds the storage key state shared by the sync and retry paths.
 */
public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    /**
     * A single worker thread, so any tasks handed to it run one at a time in the order they were
     * submitted.
     */
    final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Replaced on every createAccountManager(SignalServiceConfiguration) call. storeGroupAvatar
     * uses it to decrypt group avatars, so it is null until an account manager has been built.
     */
    private GroupsV2Operations groupsV2Operations;

    /**
     * Protocol stores for the account identity (ACI) and the phone-number identity (PNI), both
     * over the same SQLite bean. fatalError sets aciStore to null, and postInit builds it again.
     */
    private WaveStore aciStore;
    private WaveStore pniStore;
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Wraps both stores. It is handed to SignalBridge and used by mydecrypt to apply sender key
     * distribution messages to the ACI side.
     */
    SignalServiceDataStore signalServiceDataStore;

    /**
     * Cached by getAccount. Profile, account-record, username and creation paths replace it with a
     * fresh retrieveAccount result so readers see new values.
     */
    private Account account;

    /**
     * Obtained from aciStore in postInit and obtained again after the store changes: when
     * initialize stores a fetched PNI, and when createAccount has filled the stores.
     */
    private CredentialsProvider credentialsProvider;

    /**
     * Byte limit handed to retrieveProfileAvatar for both profile avatars and group avatars.
     */
    static long MAX_FILE_STORAGE = 8*1024*1024L;

    /**
     * One protocol lock object passed to every session builder, group session builder and cipher
     * created here (handleNewDevice, mydecrypt, handleSenderKeyDistributionMessage), so they all
     * share it.
     */
    private final LockImpl lock;

    /**
     * directory configuration
     */
    public Path SIGNAL_FX_ATTACHMENT_DIR;

    /**
     * Sticker pack directory under storageRoot. Unlike the attachment directory, the constructor
     * does not create it on disk.
     */
    public Path SIGNAL_FX_STICKERPACK_DIR;

    private LongProperty lastSyncContactRequest = new SimpleLongProperty();
    private LongProperty lastSyncContactResponse = new SimpleLongProperty();
    /**
     * Set to true only by startProvisioning. initialize only writes it to the log.
     */
    private boolean firstRun = false;

    /**
     * Storage service key. It is volatile because processKeysMessage writes it on the keys thread,
     * remoteUpdateDisableStories clears it, and retryAfterKeys polls it from yet another thread.
     * Null means a key must be requested before storage can be read.
     */
    volatile StorageKey storageKey = null;
    /** In ms (System.currentTimeMillis())*/
    long storageKeyReceived = 0L;

    /**
     * UI callback target, set by setMessageListener. Many incoming and sync handlers call it
     * without a null check, so it has to be set before content starts arriving.
     */
    MessagingClient messageListener;

    private SignalServiceMessageReceiver serviceReceiver;
    /**
     * Message sender used directly by the null-message, retry-receipt, decline-hangup and
     * sender-key paths in this class.
     */
    public SignalServiceMessageSender sender;

    /**
     * Our own address, built from the credentials after provisioning, registration or account
     * creation. mydecrypt uses it as the local address, and handleNewDevice uses it to fetch
     * prekeys for our own other devices.
     */
    private SignalServiceAddress mySignalServiceAddress;
    private ProvisioningManager provisioningManager;

    /**
     * Built together with accountManager by createAccountManager. It provides the socket for
     * profiles, avatars and prekeys, capability registration and group authorization, while
     * accountManager serves devices, storage, keys, profile credentials and the groups API.
     */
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

    /**
     * Our device id on the account. 1 marks the primary device (see isPrimaryDevice). It is read
     * from the credentials in postInit and forced to 1 by internalCreateAccount.
     */
    int localDeviceId;

    /**
     * System temp directory, falling back to /tmp when the property is absent. Profile and group
     * avatar downloads are written here before they are decrypted.
     */
    static final String tmpDir = System.getProperty("java.io.tmpdir", "/tmp");
    private GroupManager groupManager;

    /**
     * Started at the end of postInit and stopped by shutdown. It stays null if postInit failed
     * earlier.
     */
    private LocalMediaServer lms;
    private final Map<String, Object> configurationMap;
    /**
     * created and createdCondition are guarded by creationLock. postInit sets created in its
     * finally block and signals all waiters, and initialize and startListening loop on await until
     * it is true, which also covers spurious wakeups.
     */
    private final Lock creationLock = new ReentrantLock();
    private boolean created = false;
    private final Condition createdCondition = creationLock.newCondition();
    /**
     * Built in startListening. clientRead and processReadMessages call trigger on it whenever they
     * start an expiry timer, so it must exist before reads are processed.
     */
    private MessageCollector messageCollector;
    static final int MAX_FAILURES = 10;

    /**
     * Maps a "sender_device" key to the time in ms of the last null message sent to it.
     * handleProtocolInvalidMessage uses it to send at most one per key per 60,000 ms.
     */
    Map<String, Long> nullSent = new HashMap<>();

    /**
     * Copy-on-write list, so the monitor thread can iterate it while other threads add or remove
     * listeners without locking.
     */
    private List<Consumer<Boolean>> networkListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts true and is written only by the monitor thread. Listeners hear a value only when a
     * check differs from it.
     */
    public boolean networkStatus = true;

    /**
     * Monitor object. The network thread waits on it for up to 10,000 ms between checks, and
     * hardCheckNetwork wakes it early.
     */
    private final Object networkLock = new Object();

    /**
     * Convenience constructors fill in an empty configuration map and, where none is given, a new
     * SqliteStorageBean.
     */
    public EquationManager() {
        this(Map.of());
    }

    public EquationManager(Map<String, Object> config) {
        this(new SqliteStorageBean(), config);
    }

    public EquationManager(SqliteStorageBean sqliteStorageBean) {
        this(sqliteStorageBean, Map.of());
    }

    /**
     * Order matters here. parseConfiguration runs first so useQuic is set before anything reads
     * it. The stores and the data-store wrapper exist before the services that take them, and the
     * two background threads start last, once every field they touch has been assigned. The
     * constructor returns before postInit finishes, so the credentials, our address and the media
     * server may still be null for a while.
     */
    public EquationManager(SqliteStorageBean sqliteStorageBean, Map<String, Object> config) {
        this.configurationMap = config;
        parseConfiguration(config);
        this.sqliteStorageBean = sqliteStorageBean;
        this.storageRoot = sqliteStorageBean.getStorageRoot();
        LOG.info("Starting EquationManager with storageroot = " + this.storageRoot);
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
        // Only the attachment directory is created here. mkdirs returns false without throwing
        // when the directory already exists.
        SIGNAL_FX_ATTACHMENT_DIR = storageRoot.resolve("attachments");
        SIGNAL_FX_STICKERPACK_DIR = storageRoot.resolve("stickerpack");
        SIGNAL_FX_ATTACHMENT_DIR.toFile().mkdirs();
        lock = new LockImpl();

        // Starts the NetworkMonitor thread. networkStatus stays true until the first check, which
        // comes after at least one wait.
        checkNetwork();
        this.postInit();
    }

    /**
     * Stops only the local media server, and only if postInit got far enough to create it. The
     * network monitor and listener threads are not stopped here.
     */
    public void shutdown() {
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
        // cannot get past their wait until it finishes. created is set and signalled when it
        // ends, also after a failed step, so those waiters go on (initialize then returns false
        // when no credentials were read).
        Thread thread = new Thread(() -> {
            creationLock.lock();
            try {
                // aciStore is null here only after fatalError dropped it, so a second run of
                // postInit rebuilds the store.
                if (aciStore == null) {
                    aciStore = new WaveStore(WaveStore.Type.ACI, sqliteStorageBean);
                }

                // The same system property is checked again at the end of initialize, which calls
                // runInitialize instead of runPostInit.
                String script = System.getProperty("wave.runscript");
                LOG.info("SCRIPT = " + script);
                if (script != null) {
                    LOG.warning("RUNNING SCRIPT: " + script);
                    SomeScript some = new SomeScript(this.sqliteStorageBean, aciStore);
                    some.runPostInit();
                }

                // Our address and device id are set only when aciStore reports it is initialized.
                // On a fresh install they stay unset until provisioning or registration.
                credentialsProvider = aciStore.getCredentialsProvider();
                if (this.isProvisioned()) {
                    mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
                    localDeviceId = credentialsProvider.getDeviceId();
                }

                // The media server is created even when no account exists yet.
                lms = new LocalMediaServer(this);
                LOG.info("mediaserver started");
                future.complete(null);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Error postInit Equation", e);
                future.completeExceptionally(e);
            } finally {
                LOG.info("set created true");
                this.created = true;
                this.createdCondition.signalAll();
                creationLock.unlock();
            }

        }, "Equation-postinit");
        thread.start();
        return future;
    }

    /**
     * Brings a provisioned account online. It waits for postInit, builds the account managers
     * once, loads the stored storage key, fetches the sender certificate, connects, reads the
     * remote config, registers capabilities, fills in a missing PNI, creates the GroupManager and
     * reconciles linked devices. On a secondary device it also pulls storage and asks for keys. It
     * returns true only when every step finished. An authorization failure is rethrown as
     * IllegalArgumentException, and other failures are logged and give false.
     */
    @Override
    public boolean initialize() {
        LOG.info("Equation initialize will now be called. FirstRun? " + firstRun);
        try {
            // The lock is taken before the wait loop and released in finally, so all of initialize
            // runs under creationLock, and a concurrent startListening or second initialize waits
            // until it is done.
            creationLock.lock();
            while (!this.created) {
                LOG.info("We need to wait until we are really created");
                createdCondition.await();
            }
            LOG.info("We are created, continue now");
            if (credentialsProvider.getAci() == null) {
                LOG.info("We have no account info, stop initialize");
                return false;
            }
            // An accountManager that already exists, such as the one createAccount built, is kept
            // and not replaced.
            if (accountManager == null) {
                LOG.info("We don't have an accountManager yet, create one.");
                LOG.info("CP aci = " + credentialsProvider.getAci());
                accountManager = createAccountManager();
            }
            // The storage key saved earlier is loaded before StorageManager is created and before
            // syncStorage can run on a linked device.
            this.storageKey = sqliteStorageBean.storage().getStorageKey();
            this.storageManager = new StorageManager(this);
            LOG.info("All good, we have an AccountManager: " + accountManager);
            LOG.info("Get our sendercertificate");
            // The certificate is handed to UnidentifiedAccessUtil's static setter, which is needed
            // before sealed-sender access pairs are built for hangups and retry receipts.
            byte[] senderCertificate = accountManager.getSenderCertificate();
            UnidentifiedAccessUtil.setSenderCertificate(senderCertificate);
            LOG.fine("Ensure we are connected");
            ensureConnected();
            accountManager.getRemoteConfig();

            String cap = legacyAccountManager.registerCapabilities();
            LOG.info("Result of registerCapabilities = " + cap);
            // When the credentials lack a PNI, the whoami answer is stored in aciStore and the
            // provider is obtained again. If that request fails, initialize carries on without a
            // PNI.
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

            // GroupManager is built only after the legacy account manager exists and the
            // credentials may have been refreshed, since it takes both.
            groupManager = new GroupManager(this, sqliteStorageBean, legacyAccountManager, credentialsProvider);
            LOG.info("Check devices");
            this.checkDevices();

            // A linked device (any id other than 1) pulls the storage manifest right away. If the
            // account store has no master key, it also calls requestStorageKey.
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

    /**
     * Device id 1 is the primary. Any other id is treated as a linked device.
     */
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

    /**
     * Throws NullPointerException while the credentials provider is not yet read or holds no ACI.
     */
    public String getMyUuid() {
        return this.credentialsProvider.getAci().uuid().toString();
    }

    @Override
    public UserRecord getSelf() {
        // Builds the full user record from the cached self row of the user table.
        return this.userService.getUserRecordFromDb(this.sqliteStorageBean.getUserCache().getSelf());
    }

    /**
     * Built lazily on first use and then cached. Methods that change account data reassign the
     * field with retrieveAccount, so later calls return the new values.
     */
    @Override
    public Account getAccount() {
        if (account == null) {
            account = retrieveAccount();
        }
        return account;
    }

    /**
     * Assembles a fresh Account from four sources: the user row's account part, the credentials
     * (ACI, PNI, number), the stored preferences and the account key-value store (username and
     * link). It then adds the avatar file path from avatarHelper. Nothing is cached here;
     * getAccount does that.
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
        // accountPart is dereferenced here, so the self user row must have an account part. The
        // avatar path is computed whether or not a file exists there.
        me.setAvatarPath(avatarHelper.getAvatarFile(accountPart.recipientKey()).toString());
        LOG.info("Got avatar path: " + me.getAvatarPath());
        return me;
    }

    @Override
    public void setMessageListener(MessagingClient mc) {
        // The same listener is stored here and handed to the bridge.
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
     * Whatever val is, gRPC stays off and the global wave.quic system property is set to "true".
     * The useQuic field used by createAccountManager and provisioning is not touched.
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
     * Besides returning a new SignalServiceAccountManager, this replaces groupsV2Operations and
     * legacyAccountManager. Every call, including resetAccountManager, therefore rebuilds all
     * three against the current credentialsProvider, the bridge's network API and the useQuic
     * setting.
     */
    public SignalServiceAccountManager createAccountManager(SignalServiceConfiguration ssc) {
        groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(ssc), 1000);
        SignalServiceAccountManager answer = new SignalServiceAccountManager(ssc, credentialsProvider, SignalBridge.SIGNAL_USER_AGENT, groupsV2Operations, true, this.signalBridge.getNetworkAPI(), useQuic);
        legacyAccountManager = new AccountManager(ssc, credentialsProvider, this.signalBridge.getNetworkAPI());
        return answer;
    }


    /**
     * Reconciles sessions with our own other devices. Devices we hold a session for but the server
     * no longer lists get their sessions archived. Devices the server lists but we have no session
     * for get one built from their prekey bundle.
     */
    private void checkDevices() {
        try {
            String myUuid = aciStore.getMyUuid();
            // Candidates are the device ids with stored session rows for our ACI. Only those for
            // which containsSession confirms a session count as known.
            List<Integer> candidateKnownDevices = aciStore.getSubDeviceSessions(myUuid);
            List<Integer> knownDevices = new ArrayList<>();
            for (int devid : candidateKnownDevices) {
                if (aciStore.containsSession(new SignalProtocolAddress(myUuid, devid))) {
                    knownDevices.add(devid);
                }
            }
            List<DeviceInfo> devices = accountManager.getDevices();
            List<Integer> newDevices = devices.stream().map(d -> (int) d.getId()).toList();
            // Worked example with known [3], server list [1, 2, 4] and local id 2: gone = [3],
            // which is archived, and extra = [4], because 1 and our own id are filtered out of the
            // extra list.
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
            // Each extra device is handled separately. A failure is logged together with the
            // device's id, name, creation and last-seen details, and the loop goes on with the
            // next device.
            extraDevices.forEach(d -> {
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
            // Only an IOException, such as one from getDevices, aborts the whole reconciliation.
            // If getDevices fails, nothing is archived and no session is built.
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Waits for postInit like initialize does. It then creates and starts the MessageCollector
     * before connecting and starting the bridge's listener, so the collector exists before
     * incoming messages can reach it. The collector takes the messageListener current at this
     * moment, so setMessageListener must be called first.
     */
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
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            creationLock.unlock();
        }
    }

    /**
     * Rebuilds the account managers against the current credentialsProvider.
     */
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

    /**
     * Resolves the sender user and the channel key from the stored keys and copies the other
     * columns unchanged. It serves as the row mapper for message lists and is passed to
     * MessageCollector.
     */
    public MessageRecord getMessageRecordFromDb(MessageDbRecord db) {
        UserRecord sender = this.userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByKey(db.senderKey()));
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(db.receiverKey());
        return new MessageRecord(db.key(), channelKey, sender, db.receiverKey(), db.body(), db.bodyRanges(), db.dateSent(), db.dateReceived(), db.receiptType(), db.receiptTimestamp(), db.expiresIn(), db.expireStarted(), db.storyType(), db.infoMessage(), db.read(), db.viewOnce(), db.flags(), db.originalMessageKey());
    }

    public void sendSyncMessage(SignalServiceSyncMessage message) throws IOException {
        signalBridge.sendSyncMessage(message);
    }

    @Override
    public void sendTypingMessage(RecipientKey recipientKey, boolean typing) throws IOException {
        // Group recipients go through the group path with the stored GroupRecord. For a one-to-one
        // recipient the user must have a service id, since Optional.get throws
        // NoSuchElementException otherwise.
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(recipientKey);
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
            signalBridge.sendGroupTypingMessage(groupRecord, typing);
        } else {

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

    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        return sqliteStorageBean.getDraftData().findDraftForChannel(channelKey);
    }

    @Override
    public void clearDraft(ChannelKey channelKey) {
        sqliteStorageBean.getDraftData().clearDraft(channelKey);
        // The listener is told after the row is cleared. messageListener must be set, as there is
        // no null check.
        messageListener.clearedDraft(channelKey);
    }

    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest updateDraftRequest) {
        sqliteStorageBean.getDraftData().updateDraft(channelKey, updateDraftRequest);
        // The draft is read back after the update, so the listener gets what was actually stored.
        // If no draft exists afterwards, no callback is made.
        sqliteStorageBean.getDraftData().findDraftForChannel(channelKey).ifPresent(messageListener::updatedDraft);
    }

    /**
     * Returns one canvas per identifier. The channel's rows are grouped by identifier and the row
     * with the highest version wins; for example, identifier x with versions 1, 3 and 2 gives the
     * version 3 row. The result follows HashMap key order, so it has no defined sort.
     */
    @Override
    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        List<CanvasDbRecord> list = sqliteStorageBean.getCanvasData().getByChannel(channelKey);
        Map<String, List<CanvasDbRecord>> map = new HashMap<>();
        for (CanvasDbRecord record : list) {
            String identifier = record.identifier();
            if (!map.containsKey(identifier)) {
                map.put(identifier, new LinkedList<>());
            }
            map.get(identifier).add(record);
        }
        List<CanvasDbRecord> answer = new LinkedList<>();
        for (String identifier : map.keySet()) {
            CanvasDbRecord one = map.get(identifier).stream().sorted((a, b) -> {
                return a.version() > b.version() ? -1 : 1;
            }).findFirst().orElseThrow();
            answer.add(one);
        }
        return answer;
    }

    /**
     * The local store and the listener update happen before the send, so a failed send leaves the
     * canvas stored and shown, and the IOException is only logged.
     */
    @Override
    public void updateCanvas(CanvasDbRecord record) {
        CanvasDbRecord storedRecord = storeRecord(record);

        if (messageListener != null) {
            messageListener.gotCanvasUpdate(storedRecord);
        }
        try {
            signalBridge.sendCanvasMessage(storedRecord);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A record whose key is not stored yet becomes a new canvas authored by self; otherwise the
     * existing row is updated with self as writer. The version is cast to int. The result is read
     * back by channel and matched by identifier, and orElseThrow fails when no stored canvas has
     * that identifier.
     */
    CanvasDbRecord storeRecord(CanvasDbRecord record) {
        CanvasDbRecord exists = sqliteStorageBean.getCanvasData().findByKey(record.key());
        ChannelKey channelKey = record.channelKey();
        String id = record.identifier();
        LOG.info("exists = " + exists + " and key = " + record.key() + " and channelkey = " + record.channelKey());
        if (exists == null) {
            CreateCanvasRequest request = new CreateCanvasRequest(record.channelKey(),
                    id,
                    getSelf().recipient().key(),
                    record.body(),
                    record.bodyRanges(),
                    (int) record.version());
            sqliteStorageBean.getCanvasData().createCanvas(request);
        } else {
            UpdateCanvasRequest request = new UpdateCanvasRequest(record.key(),
                    getSelf().recipient().key(),
                    record.body(),
                    record.bodyRanges(),
                    (int) record.version());
            sqliteStorageBean.getCanvasData().updateCanvas(request);
        }
        return  sqliteStorageBean.getCanvasData().getByChannel(channelKey).stream().filter(candidate -> {
            return candidate.identifier().equals(id);
        }).findFirst().orElseThrow();
    }

    @Override
    public long sendStickerMessage(RecipientKey receiverKey, SendStickerRequest stickerRequest)
            throws IOException, InvalidCertificateException, InvalidInputException,
            UntrustedIdentityException, NoSessionException, InvalidKeyException,
            InvalidRegistrationIdException {
        return signalBridge.sendStickerMessage(receiverKey, stickerRequest);
    }

    /**
     * Adds the quote to the outgoing builder and records it locally in one step. The quote's text
     * comes from the quoted message, and the stored record has an empty list and type NORMAL.
     */
    public void storeQuoteInfo(MessageKey messageKey, MessageKey quotedMessageKey, SignalServiceDataMessage.Builder builder) {
        SignalServiceDataMessage.Quote signalQuote = createSignalQuoteByMessageKey(quotedMessageKey);
        builder.withQuote(signalQuote);
        QuoteRecord qr = new QuoteRecord(new QuoteKey(), messageKey, quotedMessageKey, signalQuote.getText(), List.of(), QuoteRecord.Type.NORMAL);
        sqliteStorageBean.getQuoteData().addQuote(qr);
    }

    /*
    Sends the timer update to the recipient and then stores a local 'infomessage' so users can see that
    timing has changed.
     */
    @Override
    public MessageRecord sendExpireTimerMessage(RecipientKey receiverKey, int timer) {
        LOG.info("Update timer to " + timer);
        RecipientRecord rec = sqliteStorageBean.getRecipientData().findByKey(receiverKey);
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        final long now = System.currentTimeMillis();
        messageRequest.setTimestamp(now);
        messageRequest.setSenderKey(sqliteStorageBean.getUserCache().getSelf().key());
        messageRequest.setReceiverKey(receiverKey);
        try {
            // First send to recipient, only after this store
            // the 'timer updated' infomessage locally.
            if (rec.isGroup()) {
                sendModifyGroupTimerMessage(receiverKey, timer);
            } else {
                // For a one-to-one chat the new timer is stored only after the send succeeded, and
                // the timer version goes up by one; for example, version 4 becomes 5.
                sendModifyUserTimerMessage(receiverKey, timer);
                sqliteStorageBean.getRecipientData().setExpireMessages(receiverKey, timer);
                int oldVersion = sqliteStorageBean.getRecipientData().findByKey(receiverKey).expireTimerVersion();
                sqliteStorageBean.getRecipientData().setExpireTimerVersion(receiverKey, oldVersion + 1);
            }

            // The info message uses the recipient-less form, so it reads as a change made by us.
            final InfoMessage infoMessage = createTimerInfoMessage(timer );
            messageRequest.setInfoMessage(infoMessage);
            MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
            // The listener hears the new timer before the stored info message is read back and
            // returned.
            messageListener.gotRecipientExpirationUpdate(receiverKey, timer);
            return getMessageRecordFromDb(sqliteStorageBean.getMessageData().findByKey(messageKey));
        } catch (Exception e) {
            e.printStackTrace();
            LOG.log(Level.SEVERE, "send expire timer message failed " , e);
            return null;
        }
    }

    /**
     * Builds a data message flagged as an expiration update that carries only the new timer value.
     * The user row must have a service id, since Optional.get throws otherwise.
     */
    public long sendModifyUserTimerMessage(RecipientKey recipientKey, int timer)
            throws IOException {
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);

        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage.newBuilder();
        builder.asExpirationUpdate(true).withExpiration(timer);
        SignalServiceDataMessage message = builder.build();

        LOG.info("Sending to " + user.getServiceId());

        return sendSignalMessage(user.getServiceId().get(), message);
    }

    public int sendModifyGroupTimerMessage(RecipientKey groupRecipientKey, int timer) {
        throw new UnsupportedOperationException();
    }


    /**
     * Info messages are stored as sent by self to the given recipient at the given timestamp.
     */
    private InsertMessageRequest createInfoMessageRequest(InfoMessage infoMessage, RecipientKey receiverKey,
                                                                 long timestamp) {
        final InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setTimestamp(timestamp);
        messageRequest.setSenderKey(sqliteStorageBean.getUserCache().getSelf().key());
        messageRequest.setReceiverKey(receiverKey);
        messageRequest.setInfoMessage(infoMessage);
        return messageRequest;
    }

    /**
     * The new list starts with privacy mode UNKNOWN, and the created row is read back by its new
     * key.
     */
    @Override
    public DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> recipients) {
        DistributionListKey distributionListKey = sqliteStorageBean.getDistributionListData().create(CreateDistributionListRequest.newBuilder()
                .name(name)
                .recipients(recipients)
                .privacyMode(DistributionListDbRecord.PrivacyMode.UNKNOWN)
                .build());
        return sqliteStorageBean.getDistributionListData().findByKey(distributionListKey);
    }

    /**
     * A story can name a group, a distribution list or both, and each target that is present gets
     * its own send. Groups use the group's distribution id, its V2 context and its identifier;
     * lists use their own distribution id with no group context.
     */
    @Override
    public void sendStory(Story story) {
        story.group().ifPresent(group -> {
            LOG.info("Will send a story to group " + group.key());
            Set<UserKey> groupUsers = getGroupUsers(group);
            final DistributionId distributionId = group.distributionId();
            signalBridge.sendStory(story, group.recipient(), groupUsers, distributionId, getV2Group(group), Optional.of(group.getGroupIdentifier()));
        });
        story.distributionList().ifPresent(distributionList -> {
            LOG.info("Will send a custom story to distribution list " + distributionList.key());
            Set<UserKey> users = getDistributionListUsers(distributionList);
            final DistributionId distributionId = DistributionId.from(distributionList.distributionId());
            signalBridge.sendStory(story, distributionList.recipient(), users, distributionId, null, Optional.empty());
        });
    }

    /**
     * The three sendSignalMessage overloads all delegate to SignalBridge. The two-argument form
     * passes no stored message record.
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceDataMessage message)
            throws IOException {
        return sendSignalMessage(serviceId, message, null);
    }

    public long sendSignalMessage(ServiceId serviceId, SignalServiceDataMessage message, MessageDbRecord messageDbRecord)
            throws IOException {
        return signalBridge.sendSignalMessage(serviceId, message, messageDbRecord);
    }

    public long sendSignalMessage(ServiceId serviceId, SignalServiceEditMessage editMessage)
            throws IOException {
        return signalBridge.sendSignalMessage(serviceId, editMessage);
    }

    @Override
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message message, List<Attachment> attachment)
            throws IOException, InvalidCertificateException, InvalidInputException,
            UntrustedIdentityException, NoSessionException, InvalidKeyException,
            InvalidRegistrationIdException {
        return internalSendGroupMessage(groupRecipientKey, message, System.currentTimeMillis(), attachment, null);
    }

    private long internalSendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, long timestamp, List<Attachment> attachment, SignalServiceGroupV2 groupContext )
            throws IOException, InvalidCertificateException, InvalidInputException,
            UntrustedIdentityException, NoSessionException, InvalidKeyException,
            InvalidRegistrationIdException {
        return signalBridge.internalSendGroupMessage( groupRecipientKey, waveMessage, timestamp, attachment, groupContext );
    }

    /**
     * The quote id is the quoted message's sent timestamp. Attachments, mentions and body ranges
     * are left empty. A null key gives null, and a quoted sender without a service id throws
     * NoSuchElementException.
     */
    private SignalServiceDataMessage.Quote createSignalQuoteByMessageKey(MessageKey quotedMessageKey) {
        if (quotedMessageKey != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(quotedMessageKey);
            UserDbRecord userRecord = sqliteStorageBean.getUserData().findByKey(quoteRecord.senderKey());
            ServiceId quoteAuthor = userRecord.getServiceId().orElseThrow();
            return new SignalServiceDataMessage.Quote(
                    quoteRecord.dateSent(),
                    quoteAuthor,
                    quoteRecord.body(),
                    List.of(),
                    List.of(),
                    SignalServiceDataMessage.Quote.Type.NORMAL,
                    List.of());
        }

        return null;
    }

    /**
     * For each result with an identity failure, the user's profile is fetched again through
     * ProfileManager, keyed by ACI. Results without a failure are skipped. The returned futures
     * are not kept, so this returns at once.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach(result -> {
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
                final ServiceId serviceId = result.getAddress().getServiceId();
                ServiceId.ACI aci = ServiceId.ACI.from(serviceId);
                LOG.info("ServiceId " + serviceId + " maps to aci " + aci);
                final UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(aci);
                profileManager.retrieveAndStoreProfile(user.aci(), user.profileKey(), user.recipientKey());
                LOG.info("Task is given to profileManager, don't wait for processing.");
            }
        });
    }

    public void sendCallMessage(UUID recipient, SignalServiceCallMessage message) {
        signalBridge.sendCallMessage(recipient, message);
    }

    public void sendCallMessage(UserRecord recipient, SignalServiceCallMessage message) {
        signalBridge.sendCallMessage(recipient, message);
    }

    /**
     * Any failure while cycling the link password is logged and never thrown to the caller.
     */
    public void updateGroupLink(GroupRecord group) {
        try {
            groupManager.cycleGroupLinkPassword(group);
            LOG.warning("Updating group link, we no longer retrieve the group (again)");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void updateGroupTitleAndDescription(String title, String description, GroupKey groupKey) {
        throw new UnsupportedOperationException();
    }

    /**
     * Three steps in order: apply the change on the server, send the serialized GroupChange to the
     * members at the current time, then fetch the group again so local state has the new title,
     * description and avatar. Failures are logged.
     */
    @Override
    public void updateGroupTitleAndDescription(String title, String description, byte[] avatarBytes, GroupRecord group) {

        try {
            GroupChange change = groupManager.updateGroupTitleDescriptionAndAvatar(title, description, avatarBytes, group);
            modifiedGroupMessage(group, System.currentTimeMillis(), change.toByteArray());
            retrieveGroupFromMasterKeyBytes(group.masterKeyBytes());
        } catch (IOException | GroupChangeFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Both keys must resolve, otherwise IllegalArgumentException names the missing key. The member
     * also needs a service id, since Optional.get is called on it.
     */
    public void updateGroupAdminRole(GroupKey groupKey, UserKey memberKey, boolean admin) {
        GroupRecord group = sqliteStorageBean.getGroupData().findByKey(groupKey);
        if (group == null) {
            throw new IllegalArgumentException("No group found with key " + groupKey);
        }
        UserDbRecord member = sqliteStorageBean.getUserData().findByKey(memberKey);
        if (member == null) {
            throw new IllegalArgumentException("No member found with key " + memberKey);
        }
        groupManager.makeAdmin(group, member.getServiceId().get(), admin);
    }

    /**
     * Rewrites our profile on the server. The current profile is fetched with a 10-second limit,
     * new name and about texts are encrypted with our profile key and other fields are carried
     * over, and the versioned write is sent. Our other devices are asked to fetch the new profile,
     * and the profile is fetched again and stored so the cached Account and the listener see the
     * server's values. Any failure is logged and nothing local is changed.
     */
    @Override
    public void updateMyProfile(String name, String about, boolean hasAvatar, Optional<Path> avatar) {
        UserRecord self = getSelf();
        ServiceId.ACI aci = self.aci();
        try {
            ProfileKey pk = new ProfileKey(self.profileKey());
            // Both the version and the commitment sent below are derived from the same profile key
            // and our ACI.
            ProfileKeyVersion pkVersion = pk.getProfileKeyVersion(aci.getLibSignalAci());
            LOG.info("pkversion = " + pkVersion.serialize());

            ListenableFuture<SignalServiceProfile> sspFuture = legacyAccountManager.getSocket().retrieveVersionedProfile(self.aci(), new ProfileKey(self.profileKey()),Optional.empty());
            SignalServiceProfile ssp = sspFuture.get(10, TimeUnit.SECONDS);
            ProfileCipher pc = new ProfileCipher(pk);

            // A null name or about keeps the value already on the server by decoding its Base64
            // ciphertext. The about emoji and badges are always carried over unchanged. A field
            // that is not set on the server stays unset.
            byte[] encName = name == null ? decodeBase64OrNull(ssp.getName()) :  pc.encryptString(name, ProfileCipher.getTargetNameLength(name));
            byte[] encAbout = about == null ? decodeBase64OrNull(ssp.getAbout()) : pc.encryptString(about, ProfileCipher.getTargetAboutLength(about));
            byte[] encAboutEmoji = decodeBase64OrNull(ssp.getAboutEmoji());

            List<String> badgeIds = ssp.getBadges().stream().map(badge -> {
                return badge.getId();
            }).toList();

            byte[] commitment = pk.getCommitment(aci.getLibSignalAci()).serialize();

            SignalServiceProfileWrite sspw = new SignalServiceProfileWrite(pkVersion.serialize(),
                    encName,
                    encAbout,
                    encAboutEmoji,
                    ssp.getPaymentAddress(),
                    true,
                    true,
                    commitment,
                    badgeIds);

            Optional<String> writeProfile = legacyAccountManager.getSocket().writeProfile(sspw, null);
            LOG.info("result of writeprofile = " + writeProfile);
            // Sent after the write succeeded, so our other devices fetch a profile that already
            // holds the new values.
            sendSyncMessage(SignalServiceSyncMessage.forFetchLatest(SignalServiceSyncMessage.FetchType.LOCAL_PROFILE));
            // get the data from the server again
            sspFuture = legacyAccountManager.getSocket().retrieveVersionedProfile(self.aci(), new ProfileKey(self.profileKey()),Optional.empty());
            ssp = sspFuture.get(10, TimeUnit.SECONDS);

            sqliteStorageBean.getUserData().storeProfile(self.aci(), ssp, self.profileKey());
            account = retrieveAccount();
            messageListener.updateAccount(account);
            UserRecord myUserRecord = userService.getUserByUserKey(getSelf().key());
            messageListener.updateUser(myUserRecord);

        } catch (InvalidInputException | TimeoutException | InterruptedException | ExecutionException | IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /** A profile field as the server holds it: Base64 ciphertext, or null when it is not set. */
    private static byte[] decodeBase64OrNull(String field) {
        return field == null ? null : Base64.getDecoder().decode(field);
    }

    /**
     * Member user keys without self. Duplicate keys collapse in the set.
     */
    public Set<UserKey> getGroupUsers(GroupRecord group) {
        final UserKey selfKey = sqliteStorageBean.getUserCache().getSelf().key();
        return group.members().stream().map(MembershipRecord::userKey).filter(key -> !key.equals(selfKey)).collect(Collectors.toSet());
    }

    /**
     * Flattens a distribution list into users. A group entry adds its members other than self, a
     * contact adds its user, and any other recipient type adds nothing. For example, contact A
     * plus a group of A, B and self gives {A, B}.
     */
    public Set<UserKey> getDistributionListUsers(DistributionListDbRecord distributionList) {
        Set<UserKey> users = new HashSet<>();
        for (RecipientKey recipientKey : distributionList.recipients()) {
            RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(recipientKey);
            if (recipient.isGroup()) {
                GroupRecord group = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
                users.addAll(getGroupUsers(group));
            } else {
                if (recipient.type() == RecipientRecord.Type.CONTACT) {
                    UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
                    users.add(user.key());
                }
            }
        }
        return users;
    }
    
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
            boolean sent = false;
            if (recipient.type() == RecipientRecord.Type.CONTACT) {
                UserDbRecord target = sqliteStorageBean.getUserData().findByRecipientKey(recipient.key());
                destination = target.aci();
                sent = deleteUserMessage(destination, dbRecord.dateSent());
            } else if (recipient.isGroup()) {
                GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
                sent = deleteGroupMessage(groupRecord, dbRecord.dateSent());
            } else {
                LOG.severe("We need to delete something that is not related to a contact or a group?!");
            }
            // the others still have it: keep it here too, and tell no listener
            if (!sent) {
                return;
            }
            // mark it as "delete" in the database
            sqliteStorageBean.getMessageData().remoteDelete(messageKey);
        } else {
            // The author is the stored sender, which may be self. The thread is the contact's ACI
            // or the group identifier.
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

            // A recipient that is neither a contact nor a V2 group gets no sync, but its row is
            // still deleted.
            sqliteStorageBean.getMessageData().deleteByKey(messageKey);
        }

        // notify listeners
        if (messageListener != null) {
            messageListener.gotMessageRemoved(recipient.key(), messageKey, remote);
        }
    }

    /**
     * Any exception from the send is logged and reported as false, which makes deleteMessage keep
     * the message untouched.
     */
    private boolean deleteUserMessage(ServiceId target, long timestamp) {
        SignalServiceDataMessage.RemoteDelete remoteDelete
                = new SignalServiceDataMessage.RemoteDelete(timestamp);
        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage
                .newBuilder()
                .withRemoteDelete(remoteDelete);
        SignalServiceDataMessage message = builder.build();
        try {
            sendSignalMessage(target, message);
            return true;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Same remote delete as deleteUserMessage, but built as a V2 group message and sent to the
     * group through the bridge.
     */
    private boolean deleteGroupMessage(GroupRecord myGroup, long timestamp) {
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
            return true;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * The thread is a contact's ACI string. A failure to send the sync is logged only.
     */
    public void syncDeleteUserMessage(String threadAci, String authorAci, long sentTimestamp) {
        DeleteForMeMessage dfmm = new DeleteForMeMessage(threadAci, authorAci, sentTimestamp);
        SignalServiceSyncMessage sssyncMessage = SignalServiceSyncMessage.forDeleteForMe(dfmm);

        try {
            sendSyncMessage(sssyncMessage);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void syncDeleteGroupMessage(byte[] gid, String authorAci, long sentTimestamp) {
        DeleteForMeMessage dfmm = new DeleteForMeMessage(gid, authorAci, sentTimestamp);
        SignalServiceSyncMessage sssyncMessage = SignalServiceSyncMessage.forDeleteForMe(dfmm);

        try {
            sendSyncMessage(sssyncMessage);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds a whole-conversation delete-for-me for a group. The newest stored message, fetched
     * with end time Long.MAX_VALUE and limit 1, is named as the reference point by its author's
     * ACI and sent time.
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
     * Same for a one-to-one thread identified by the contact's ACI string. The user must be stored
     * locally, since Optional.get throws otherwise, and any runtime failure propagates to the
     * caller.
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
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends a group data message that carries the change bytes and our profile key at the given
     * timestamp. Send failures are logged only.
     */
    public void modifiedGroupMessage(GroupRecord myGroup, long timestamp, byte[] change) {
        SignalServiceGroupV2 group = getV2Group(myGroup, change);
        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage
                .newBuilder()
                .asGroupMessage(group)
                .withProfileKey(getAccount().getProfileKey())
                .withTimestamp(timestamp);
        SignalServiceDataMessage message = builder.build();
        try {
            signalBridge.sendSignalGroupMessage(message, myGroup, 0L);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The reaction is stored and shown locally before it is sent, so the local reaction stays even
     * if the send throws. The returned value comes from the bridge.
     */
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

    @Deprecated(forRemoval = true)
    @Override
    public long sendGroupReaction(GroupRecord group, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        return sendReaction(emoji, messageKey, remove);
    }

    /**
     * With the receipt cheat on, nothing is sent at all.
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

    /**
     * Declines a call with a hangup that carries our device id. It is sent straight through the
     * message sender, with sealed-sender access built from the caller's sealed-sender mode and
     * profile key and our profile key. The recipient needs a service id, and send errors are
     * logged.
     */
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

    /**
     * The call id is a random int widened to long, so it lies between Integer.MIN_VALUE and
     * Integer.MAX_VALUE and may be negative. The call row is stored before WaveCallManager starts
     * signalling, so answers and hangups can find it by call id.
     */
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
        // Provisioning uses the current useQuic setting and the bridge's network API.
        provisioningManager = new ProvisioningManager(this, sqliteStorageBean, provisioningClient, signalBridge.getNetworkAPI(), useQuic);        
        provisioningManager.start();
    }

    /**
     * Finishes linking this device from a provisioning message. ProvisioningManager fills both
     * stores and returns the Account, and we store our own user with ACI, PNI and number plus the
     * profile key. We then refresh credentials and address, stop provisioning, build the account
     * managers, fetch our profile, upload new prekeys, re-read the account, optionally import a
     * backup, reset the bridge connection and optionally request a transfer archive. updates
     * receives progress strings along the way.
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

        // The casts expect the stores to hold an ACI and a PNI; any other type throws
        // ClassCastException.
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
        
        // Provisioning stops only after the credentials are read, and the account manager is built
        // after that so it uses them.
        provisioningManager.stop();

        // create the account manager for this account
        accountManager = createAccountManager();
        LOG.info("Created accountmanager at " + accountManager);

        retrieveAndStoreProfile(aci, account.getProfileKey());
        // Key upload goes through the accountManager built above, ACI keys first and then PNI
        // keys.
        generateAndRegisterKeys();

        LOG.info("reset out account to what we have from storage now");
        account = retrieveAccount();

        LOG.info("Account almost created, initialize wave now");
        
        // import history from a backup, if requested
        if (cloudImport) {
            // Cloud import wins when both cloud and file import are requested.
            LOG.info("Importing cloud backup");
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
        
        // The transfer request is made after the bridge reset. The progress text reports whether
        // the provisioning message carried an ephemeral backup key.
        if (transfer) {
            updates.accept("Archive requested, did we get a ephemeral key? " +
                    (provisionMessage.getEphemeralBackupKey().size() > 0));
            requestTransfer(updates);
        }
    }

    /**
     * Builds HTTP Basic credentials. The identifier is the ACI, or the number when there is no
     * ACI, with ".<deviceId>" appended for any device other than 1. For example, device 3 gives
     * "<aci>.3:<password>", Base64-encoded after "Basic ".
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
     * Sends one GET for the transfer archive through the bridge, with an empty body and a timeout
     * query value of 10. The status code is reported to updates, and errors are logged without
     * being rethrown.
     */
    private void requestTransfer(Consumer<String> updates) {
        try {
            LOG.info("We will request transfer from primary device");
            final String HOST = "https://chat.signal.org";
            Map<String, String> headers = new HashMap<>(4);
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
            requestBuilder.header("Authorization", getAuthorizationHeader());
            requestBuilder.header("User-Agent", SignalBridge.SIGNAL_USER_AGENT);
            requestBuilder.header("X-Signal-Agent", SignalBridge.SIGNAL_USER_AGENT);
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
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates a fresh local identity, keys and password first, then starts registration on the
     * server. Any failure comes back as a response with the exception's message and status 600
     * rather than being thrown.
     */
    @Override
    public RegistrationResponse registerAccount(String number, String token, String transport) {
        // ok this is actually where we then talk to the server; transportStr might be "VOICE"
        // or "SMS" (as configured on GUI Start)

        try {
            internalCreateAccount(aciStore, pniStore);
            return signalBridge.registerAccount(number, token, transport, aciStore);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            return new RegistrationResponse(ex.getMessage(), 600);
        }
    }

    /**
     * Only status 200 completes registration. Our address is built from the credentials, and
     * initialize runs on this thread, blocking until postInit is done.
     */
    @Override
    public RegistrationResponse confirmRegistrationCode(String code) {
        final RegistrationResponse answer = signalBridge.confirmRegistrationCode(code);
        if (answer.getStatusCode() == 200) {
            mySignalServiceAddress = new SignalServiceAddress(credentialsProvider.getAci(), credentialsProvider.getE164());
            initialize();
        }
        return answer;
    }

    /**
     * Builds a session to one of our own other devices from the prekey bundle the server holds for
     * it, using the shared lock. Every checked failure is rethrown as IOException so checkDevices
     * can log it for that device.
     */
    void handleNewDevice(int missingDeviceId) throws IOException {

        String myUuid = this.aciStore.getMyUuid();
        try {

            LOG.info("Handle new device " + missingDeviceId);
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
     * ACI keys are uploaded before PNI keys, and an IOException on the first stops the second.
     */
    private void generateAndRegisterKeys() throws IOException {
        // Generate new keys for ACI and PNI
        generateAndRegisterKeysForType(ServiceIdType.ACI, aciStore);
        generateAndRegisterKeysForType(ServiceIdType.PNI, pniStore);
    }

    /**
     * Each identity gets one signed prekey and 100 one-time prekeys, uploaded together with its
     * public identity key.
     */
    private void generateAndRegisterKeysForType(ServiceIdType type, WaveStore myWaveStore) throws IOException {
        KeyUtil keyUtil = new KeyUtil(myWaveStore);
        IdentityKeyPair identityKeypair = myWaveStore.getIdentityKeyPair();

        LOG.info("Generate signedPrekey and prekeys for " + type);
        SignedPreKeyRecord signedPreKey = keyUtil.generateSignedPreKey(identityKeypair, true);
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

    /**
     * A missing group context, or a master key with no stored group, gives an empty result. No
     * network call is made.
     */
    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 groupContextV2) {
        if (groupContextV2 != null) {
            return getGroupByMasterKey(groupContextV2.getMasterKey().toByteArray()).map(GroupRecord::recipient);
        }
        return Optional.empty();
    }

    /**
     * Unlike getGroupRecipient, this fetches the group from the server and creates the local row
     * when needed. It returns null when the fetch fails with an IOException.
     */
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

    /**
     * Decrypts one envelope with a new cipher bound to our address, device id, ACI store and the
     * shared lock. It returns null when the envelope has no destination, is for neither our ACI
     * nor our PNI, is a PNI message with a source, or could not be decrypted. A missing session
     * sends a retry receipt, an invalid message resets the session, and duplicates are dropped.
     */
    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope sse) throws Exception {
        SignalServiceCipher cipher = new SignalServiceCipher(mySignalServiceAddress, localDeviceId, aciStore, lock, SignalBridge.getCertificateValidator());
        ServiceId.ACI aci = credentialsProvider.getAci();
        ServiceId.PNI pni = credentialsProvider.getPni();


        SignalServiceCipherResult answer = null;
        // The identity hash only ties together the log lines for one envelope.
        int myHash = Objects.hashCode(sse);
        try {
            int bl = sse.getContent().length;
            LOG.info("I need to decrypt envelope " + myHash + " with " + bl + " bytes and ts = " + sse.getTimestamp());

            SignalServiceProtos.Envelope envelope = sse.getEnvelope();
            ServiceId destination = envelope.hasDestinationServiceId() ? ServiceId.parseOrNull(envelope.getDestinationServiceId()) : null;
            LOG.info("DESTID = " + destination + " and aci = " + credentialsProvider.getAci());
            if (destination == null) {
                LOG.log(Level.SEVERE, "Got envelope without destination address, ignore!");
                return null;
            } else if (!aci.equals(destination) && !pni.equals(destination)) {
                LOG.log(Level.SEVERE, " Got envelope with destination that is not us: " + destination);
                return null;
            }

            if (pni.equals(destination) && envelope.hasSourceServiceId()) {
                LOG.info("Received a message at our PNI. Marking as needing a PNI signature");
                LOG.log(Level.SEVERE, "NOT SUPPORTED!");
                return null;
            } 


            answer = cipher.decrypt(sse.getEnvelope(), sse.getServerDeliveredTimestamp());
            
            // A sender key distribution message inside the content is applied to the ACI store
            // right after decryption, before the content is returned to the caller.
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
            // Exceptions thrown by handleProtocolInvalidMessage, such as an IOException from the
            // null-message send, propagate out of mydecrypt.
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
     * Resets a broken session by archiving the session with that sender device and sending a null
     * message to the sender's ACI. It is throttled per "sender_device" key: a second failure
     * 30,000 ms after the first gives elapsed 30,000, which is under 60,000, so it returns without
     * archiving. A key never seen before gets Long.MAX_VALUE and always goes ahead.
     */
    void handleProtocolInvalidMessage(ProtocolInvalidMessageException pime) throws IOException, UntrustedIdentityException {

        String psender = pime.getSender();
        int device = pime.getSenderDevice();
        String combined = psender + "_" + device;
        LOG.info("Handling protocolinvalidmessageexception, sender = " + psender + " and device = " + device);
        LOG.info("Reason: " + pime.getMessage());
        Long lastSent = nullSent.get(combined);
        long elapsed = lastSent == null ? Long.MAX_VALUE : System.currentTimeMillis() - lastSent;
        LOG.info("Did we send a null message before to " + psender + "? " + lastSent + " hence elapsed = " + elapsed);
        if (elapsed < (60 * 1_000)) {
            LOG.severe("It's been less than 1 minute, don't send null message again");
            return;
        }
        pime.printStackTrace();
        SignalProtocolAddress sourceAddress = new SignalProtocolAddress(psender, device);
        aciStore.archiveSession(sourceAddress);
        LOG.info("Archived session");
        SignalServiceAddress destAddress = new SignalServiceAddress(ServiceId.ACI.from(UUID.fromString(psender)));
        LOG.info("Send Null Message to " + destAddress);
        // The time is recorded before sending, so a failing send still counts toward the
        // one-minute throttle.
        nullSent.put(combined, System.currentTimeMillis());
        sender.sendNullMessage(destAddress, Optional.empty());
        LOG.info("Send Null Message done");
    }

    /**
     * Asks the sender to resend a message we could not decrypt because no session existed. It
     * builds a DecryptionErrorMessage from the original ciphertext, its type, the envelope
     * timestamp and the sender device, and sends it with the group id if there is one. Failures
     * are logged.
     */
    void handleRetryReceiptMessage(SignalServiceEnvelope envelope, ProtocolNoSessionException protocolException) {
        try {
            LOG.info("Create a retryReceipt msg for msg with timestamp " + envelope.getTimestamp());
            Thread.dumpStack();
            Optional<byte[]> groupId = protocolException.getGroupId();
            int senderDevice = protocolException.getSenderDevice();

            ServiceId serviceId = ServiceId.ACI.fromLibSignal(protocolException.getSenderAci());
            SignalServiceAddress addy =  new SignalServiceAddress(serviceId);
            Optional<UnidentifiedAccessPair> unidentifiedAccess = Optional.empty();
            // get access key from recipient
            UserDbRecord user = this.sqliteStorageBean.getUserData().getUserForServiceId(serviceId);
            UserDbRecord self = this.sqliteStorageBean.getUserCache().getSelf();
            // The sealed-sender access pair is built from the sender's stored sealed-sender mode
            // and profile key plus our own profile key.
            unidentifiedAccess = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), self.profileKey()));

            byte[] originalContent;
            int envelopeType;

            // For sealed sender, the inner content and its own type are used. Otherwise the raw
            // envelope content is used, with the envelope type mapped by
            // envelopeTypeToCiphertextMessageType.
            if (protocolException.getUnidentifiedSenderMessageContent().isPresent()) {
                originalContent = protocolException.getUnidentifiedSenderMessageContent().get().getContent();
                envelopeType    = protocolException.getUnidentifiedSenderMessageContent().get().getType();
            } else {
                originalContent = envelope.getContent();
                envelopeType    = envelopeTypeToCiphertextMessageType(envelope.getType());
            }

            DecryptionErrorMessage errorMessage = DecryptionErrorMessage.forOriginalMessage(originalContent, envelopeType, envelope.getTimestamp(), senderDevice);

            sender.sendRetryReceipt(addy, unidentifiedAccess, groupId, errorMessage);
            LOG.info("Done creating a retryReceipt msg for msg to " + serviceId + " with timestamp " + envelope.getTimestamp());
        } catch (InvalidCertificateException | InvalidInputException | IOException | UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } 

    }
    
    /**
     * One call message can carry several parts. They are handled in a fixed order: opaque, offer,
     * answer, hangup, then ICE updates. A throwable in any of them stops the remaining parts and
     * is logged, never rethrown.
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
        // The listener is told only when WaveCallManager created a Call for the offer; otherwise
        // the offer is dropped.
        Call call = waveCallManager.handleCallOfferMessage(content, message, dbSender, senderDeviceId, timestamp);

        if (call != null) {
            messageListener.gotCallUpdate(call);
        } else {
            LOG.info("No call created, offer is ignored.");
        }
    }

    // Handle incoming call answer
    private void handleCallAnswerMessage(SignalServiceProtos.Content content, SignalServiceProtos.CallMessage.Answer message, UserDbRecord dbSender, int senderDeviceId) {
        // The stored call row is looked up by the answered call id and reported as an outgoing
        // call before WaveCallManager processes the answer. A lookup SQLException becomes
        // IllegalArgumentException, which processCallMessage then logs.
        long callId = message.getId();

        UserRecord sender = this.userService.getUserRecordFromDb(dbSender);
        ServiceId senderId = sender.getServiceId().get();
        SignalServiceAddress senderAddress = new SignalServiceAddress(senderId);

        try {
            CallKey callKey = sqliteStorageBean.getCallData().findByCallId(callId);
            Call call = new Call(callKey, Call.Direction.OUT, callId, sender);

            messageListener.gotCallUpdate(call);
            waveCallManager.receivedAnswer(callId, content, message, senderAddress, senderDeviceId);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } 

    }

    // Handle incoming hangup message
    private void handleHangupMessage(SignalServiceProtos.CallMessage.Hangup hm, long timestamp) {
        // A hangup that says the call was accepted on another device, naming our own device id, is
        // ignored. Otherwise a stored call becomes COMPLETED. Declined or normal hangups also
        // store a missed-call info message at the message timestamp, video or audio by the stored
        // call type, and show it. The listener then gets a null call update.
        LOG.info("[CLEAN] Hangup message received, type = " + hm.getType() + ", devid = " + hm.getDeviceId() + " and id = " + hm.getId());
        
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
            if (callKey != null) {
                sqliteStorageBean.getCallData().updateState(callKey, CallDbRecord.State.COMPLETED);
                if (hm.getType() == SignalServiceProtos.CallMessage.Hangup.Type.HANGUP_DECLINED || hm.getType() == SignalServiceProtos.CallMessage.Hangup.Type.HANGUP_NORMAL) {
                    CallDbRecord callRecord = sqliteStorageBean.getCallData().findByKey(callKey);
                    RecipientKey key = callRecord.conversationRecipient().key();
                    InfoMessage infoMessage = CallDbRecord.Type.VIDEO_CALL.equals(callRecord.type()) ? 
                        new InfoMessage(InfoMessage.Type.INFO_CALL_MISSED_INCOMING_VIDEO_CALL, new String[0]) :
                        new InfoMessage(InfoMessage.Type.INFO_CALL_MISSED_INCOMING_AUDIO_CALL, new String[0]);
                    InsertMessageRequest imr = createInfoMessageRequest(infoMessage,key,timestamp);
                    MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(imr);

                    MessageRecord messageRecord = getMessageRecordFromDb(this.sqliteStorageBean.getMessageData().findByKey(messageKey));
                    messageListener.gotMessageRecord(messageRecord);
                }
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } 

        messageListener.gotCallUpdate(null);
        // the current call, if this hangup completed its row, ends now
        waveCallManager.active();
    }

    /**
     * A null list is logged and skipped. processCallMessage only calls this with a non-empty list.
     */
    private void handleIceMessages(SignalServiceProtos.Content content, List<SignalServiceProtos.CallMessage.IceUpdate> icemessages, int senderDeviceId) {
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

    /**
     * Only a call still ringing at the other side gets a NORMAL hangup sent, with device id 0. In
     * every state the stored call is marked COMPLETED when found, and WaveCallManager ends the
     * local call.
     */
    @Override
    public void hangupCall(Call call) {
        Call.CallState status = call.state().get();
        LOG.info("WaveManager is asked to hangup a call with status " + status);
        if (status == Call.CallState.REMOTE_RINGING) {
            HangupMessage msg = new HangupMessage(call.getCallId(), HangupMessage.Type.NORMAL, 0, false);
            sendCallMessage(call.getRecipient(), SignalServiceCallMessage.forHangup(msg, true, null));
        } 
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

    /**
     * Dispatches each part of a sync message in the fixed order below; several parts may be
     * present at once. Contacts and keys run on their own threads and fetch-latest runs on the
     * common pool, so this returns before those finish. A message with no recognised part throws
     * RuntimeException.
     */
    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage sssm, UserDbRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        LOG.info("Processing incoming SyncMessage for threadRecipient = " + threadRecipient);

        boolean processed = false;

        if (sssm.hasContacts()) {
            asyncProcessContactsMessage(sssm.getContacts());
            processed = true;
        }
        if (sssm.hasSent()) {
            processSentTranscriptMessage(envelope, sssm.getSent(), sender, threadRecipient);
            processed = true;
        }
        if (sssm.hasKeys()) {
            asyncProcessKeysMessage(sssm.getKeys());
            processed = true;
        }
        if (sssm.getReadCount() > 0) {
            // The envelope timestamp is passed as the start time for any expiry timer that the
            // read starts.
            processReadMessages(sssm.getReadList(), envelope.getTimestamp());
            processed = true;
        }
        if (sssm.getViewedCount() > 0) {
            processViewedStories(sssm.getViewedList());
            processed = true;
        }
        if (sssm.hasViewOnceOpen()) {
            processViewOnce(sssm.getViewOnceOpen());
            processed = true;
        }
        if (sssm.hasMessageRequestResponse()) {
            processMessageRequestResponse(sssm.getMessageRequestResponse());
            processed = true;
        }
        if (sssm.hasBlocked()) {
            // A blocked list is always applied with block set to true, so it never unblocks
            // anyone.
            processSyncBlocked(sssm.getBlocked(), true);
            processed = true;
        }
        if (sssm.hasFetchLatest()) {
            processFetchTypeMessage(sssm.getFetchLatest());
            processed = true;
        }
        if (sssm.getStickerPackOperationCount() > 0) {
            // We have Sticker messages
            signalBridge.processStickerPackOperationMessage(sssm.getStickerPackOperationList());
            processed = true;
        }
        if (sssm.hasConfiguration()) {
            processConfigurationMessage(sssm.getConfiguration());
            processed = true;
        }
        if (sssm.hasRequest()) {
            LOG.info("Sync Request message received, we can ignore that.");
            processed = true;
        }
        if (sssm.hasPniChangeNumber()) {
            // PNI phone number has changed; only logged, not marked as processed.
            LOG.info("PNI Change number!");
        }
        if (sssm.hasCallEvent()) {
            waveCallManager.processCallEvent(sssm.getCallEvent());
            processed = true;
        }
        if (sssm.hasCallLogEvent()) {
            waveCallManager.processCallLogEvent(sssm.getCallLogEvent());
            processed = true;
        }
        if (sssm.hasDeleteForMe()) {
            signalBridge.processDeleteForMeMessage(sssm.getDeleteForMe());
            processed = true;
        }

        if (processed == false) {
            System.err.println("DIDN'T PROCESS " + sssm);
            throw new RuntimeException("Unprocessed sync msg ");
        }

        LOG.info("Processed INCOMING SyncMessage.");
    }

    /**
     * Only flags that are present are forwarded, as the strings "true" or "false" under fixed
     * property names.
     */
    private void processConfigurationMessage(SignalServiceProtos.SyncMessage.Configuration msg) {
        if (msg.hasReadReceipts()) {
            // We send out a read receipt when read.
            Boolean cf = msg.getReadReceipts();
            LOG.info("Process readReceipt configuration: " + cf);
            messageListener.setConfigProperty("readReceiptEnable", cf.toString());
        }
        if (msg.hasTypingIndicators()) {
            // We send out a typing notification while user is typing.
            Boolean cf = msg.getTypingIndicators();
            LOG.info("Process typingIndicator configuration: " + cf);
            messageListener.setConfigProperty("typingIndicatorEnable", cf.toString());
        }
    }

    /**
     * A user with no local row is still fetched, and a null recipient key is handed to
     * ProfileManager.
     */
    private CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.ACI aci, byte[] profileKeyBytes) {
        Optional<UserDbRecord> udb = userService.getDbUserByAci(aci);
        RecipientKey recipientKey = null;
        if (udb.isEmpty()) {
            LOG.severe("Can't find a record for a user which profile we have to retrieve!");
        } else {
            recipientKey = udb.get().recipientKey();
        }
        return retrieveAndStoreProfile(aci, profileKeyBytes, recipientKey);
    }

    private CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.ACI aci, byte[] profileKeyBytes, RecipientKey recipientKey) {
        return profileManager.retrieveAndStoreProfile(aci, profileKeyBytes, recipientKey);
    }

    /**
     * Runs on the common ForkJoinPool. processSyncMessage does not wait for the returned Future.
     */
    private Future<Void> processFetchTypeMessage(SignalServiceProtos.SyncMessage.FetchLatest fetchType) {
        return CompletableFuture.runAsync(() -> internalProcessFetchTypeMessage(fetchType));
    }

    /**
     * LOCAL_PROFILE fetches our own profile again. Any other fetch type pulls storage, or, when no
     * key is held yet, starts a thread that requests one.
     */
    private void internalProcessFetchTypeMessage(SignalServiceProtos.SyncMessage.FetchLatest fetchType) {
        LOG.info("Need to process fetchMessage with type " + fetchType);
        if (fetchType.getType() == SignalServiceProtos.SyncMessage.FetchLatest.Type.LOCAL_PROFILE) {
            // Retrieve profile
            retrieveAndStoreProfile(sqliteStorageBean.account().getAci(), getAccount().getProfileKey());
            return;
        }
        if (storageKey != null) {
            // write to storage service
            LOG.info("We already have a storagekey, continue with that");
            syncStorage();
            return;
        }
        LOG.info("We don't have a storagekey, retrieve one first");
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        requestStorageKey();
                    } catch (Throwable ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }

                }
            };
            t.start();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each read entry names the author ACI and the sent timestamp. A matching stored message that
     * has a timer not yet running starts it at expireStarted. Per conversation only the newest
     * read timestamp is kept, and a channel's lastRead only moves forward. For example, reads at
     * 100 and 250 in one chat whose lastRead is 200 set lastRead to 250 and report the messages
     * after it as unread.
     */
    private void processReadMessages(List<SignalServiceProtos.SyncMessage.Read> messages, long expireStarted) {
        Map<RecipientKey, Long> receiverKey_timestamp = new HashMap<>();
        boolean notifyCollector = false;
        for (SignalServiceProtos.SyncMessage.Read msg : messages) {
            // Let's get the MessageRecord
            ServiceId senderId = ServiceId.ACI.parseOrThrow(msg.getSenderAci());
            UserDbRecord sender = sqliteStorageBean.getUserData().getUserForServiceId(senderId);
            MessageDbRecord message = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), msg.getTimestamp());
            if (message == null) {
                LOG.info("Can't find message from read notification, might be expired and deleted");
                continue;
            }
            LOG.info("Got read message for " + message.receiverKey() + " with expin = " + message.expiresIn() + " and started = " + message.expireStarted());
            if (message.expiresIn() > 0 && message.expireStarted() == 0) {
                // Ok, we need to fix that first before sending the signal read message.
                // We just use Timestamp from when we got this, should be accurate enough
                sqliteStorageBean.getMessageData().updateExpireStarted(message.key(), expireStarted);
                LOG.info("expireStarted = " + expireStarted + " and exp = " + message.expiresIn() + " for " + message.key());
                notifyCollector = true;
            }
            // This message was read by device msg.getSenderAci() at msg.getTimestamp()
            Long v = receiverKey_timestamp.get(message.receiverKey());
            if (v != null) {
                if (v >= msg.getTimestamp()) {
                    // we already have a more recent timestamp for that receiverkey
                    continue;
                }
            }
            receiverKey_timestamp.put(message.receiverKey(), msg.getTimestamp());
        }
        // We now have receiver keys and the latest timestamp we got for them. In essence, a receiver with key K has read all messages up until T(K).
        if (notifyCollector == true) {
            // The collector is triggered once after the loop, not once per message.
            messageCollector.trigger();
        }
        for (Map.Entry<RecipientKey, Long> entry : receiverKey_timestamp.entrySet()) {
            RecipientKey receiverKey = entry.getKey();
            long time = entry.getValue();
            ChannelRecord channelRecord = getChannelByRecipientKey(receiverKey);
            // We only set that value if it is actually higher than we previously saw
            if (time > channelRecord.lastRead()) {
                sqliteStorageBean.getChannelData().updateLastRead(channelRecord.key(), time);
                // Take all the messages later than this one and tell the Client
                int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(receiverKey, time);
                LOG.info("check unread messages will return " + unreadCount);
                messageListener.gotReadUpdate(receiverKey, time, unreadCount);
            }
        }
    }

    /**
     * Counts the messages after lastRead, reports them when a listener is set, and returns the
     * count either way.
     */
    public int checkUnreadMessagesForChannel(ChannelKey channelKey) {
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // Take all the messages later than this one and tell the Client
        int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(channelRecord.recipient().key(), channelRecord.lastRead());
        LOG.info("check unread messages will return " + unreadCount);
        if (messageListener != null) { // It's possible for this to be null, e.g. the client isn't ready yet
            messageListener.gotReadUpdate(channelRecord.recipient().key(), channelRecord.lastRead(), unreadCount);
        }
        return unreadCount;
    }

    /**
     * Moves lastRead forward to timestamp. Messages in the interval from other senders, and info
     * messages, start their expiry timers at timestamp. lastRead is then updated, and one read
     * receipt with all their sent timestamps goes to the sender of the first of them. The unread
     * count is reported even when nothing changed.
     */
    @Override
    public void clientRead(ChannelKey channelKey, long timestamp) {
        // client tells us (basically) we read all messages up to ts now.
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        LOG.info("client has read channel " + channelKey + " up to " + timestamp + " and we had " + channelRecord.lastRead());
        if (timestamp > channelRecord.lastRead()) {
            // Get all the messages from that period
            List<MessageDbRecord> allRecords = sqliteStorageBean.getMessageData().getByToRecipientKeyInterval(channelRecord.recipient().key(), channelRecord.lastRead(), timestamp);
            LOG.finer("Lastread was " + channelRecord.lastRead() + " and raw = " + allRecords.size());

            // exclude self messages, unless they are info messages
            List<MessageDbRecord> records = allRecords.stream().filter(record -> record.infoMessage() != null || !record.senderKey().equals(sqliteStorageBean.getUserCache().getSelf().key())).toList();
            LOG.info("we need to send receipts for " + records.size() + " messages");
            if (records.size() > 0) {
                boolean notifyCollector = false;
                // start disappearing messages here
                for (MessageDbRecord messageRecord : records) {
                    if (messageRecord.expireStarted() == 0 && messageRecord.expiresIn() > 0) {
                        sqliteStorageBean.getMessageData().updateExpireStarted(messageRecord.key(), timestamp);
                        notifyCollector = true;
                        LOG.info("ExpireTimer started for msg with content = " + messageRecord.body());
                    }
                }
                if (notifyCollector) {
                    messageCollector.trigger();
                }

                LOG.info("Client asks to set lastread for channel " + channelKey + " to " + timestamp);
                sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
                List<Long> timestamps = records.stream().map(record -> record.dateSent()).toList();
                // To send out the read receipt, we need to provide a destinationId
                UserDbRecord destUser = sqliteStorageBean.getUserData().findByKey(records.get(0).senderKey());
                ServiceId dest = destUser.getServiceId().orElse(null);
                sendReadReceipt(timestamps, dest);
            }
        }
        checkUnreadMessagesForChannel(channelKey);
    }

    private void processViewedStories(List<SignalServiceProtos.SyncMessage.Viewed> stories) {
        // TODO: something useful
        for (SignalServiceProtos.SyncMessage.Viewed msg : stories) {
            LOG.info("TODO! process viewed story for " + msg);
        }
    }

    @Override
    public GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey) {
        return sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
    }

    public GroupRecord getGroupRecordByGroupKey(GroupKey groupKey) {
        return sqliteStorageBean.getGroupData().findByKey(groupKey);
    }

    /**
     * A SQL failure is logged, and the packs loaded up to that point are returned, possibly none.
     */
    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        Map<StickerPackRecord, List<StickerRecord>> packs = new HashMap<>();
        try {
            List<StickerPackRecord> allPacks = sqliteStorageBean.getStickerPackData().findAll();
            for (StickerPackRecord pack : allPacks) {
                packs.put(pack, sqliteStorageBean.getStickerData().findByPack(pack.key()));
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, "Failed to load all sticker packs.", ex);
        }
        return packs;

    }

    @Override
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return userService.getUserByRecipientKey(recipientKey);
    }

    @Override
    public UserRecord getUserByUserKey(UserKey userKey) {
        return userService.getUserByUserKey(userKey);
    }

    @Override
    public List<UserRecord> getAllUsers() {
        try {
            // A SQLException while listing users is logged and rethrown unchecked; the same
            // applies to the group and channel lists below.
            return sqliteStorageBean.getUserData().findAll().stream().map(userService::getUserRecordFromDb).toList();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public List<GroupRecord> getAllGroups() {
        try {
            return sqliteStorageBean.getGroupData().findAll();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public List<ChannelRecord> getAllChannels() {
        try {
            LOG.info("Need to retrieve all channels");
            List<ChannelRecord> answer = sqliteStorageBean.getChannelData().findAll();
            LOG.info("Retrieved " + answer.size() + " channels");
            return answer;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public ChannelRecord getChannelByKey(ChannelKey key) {
        return sqliteStorageBean.getChannelData().findByKey(key);
    }

    /**
     * Returns null when the recipient has no channel.
     */
    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(recipientKey);
        if (channelKey != null) {
            return sqliteStorageBean.getChannelData().findByKey(channelKey);
        }
        LOG.info("Asked to find channel with recipient key " + recipientKey + ", but couldn't find it.");
        return null;
    }

    @Override
    public List<ChannelRecord> searchChannels(String query, int pageNum, int pageSize) {
        return sqliteStorageBean.getChannelData().queryChannels(query, pageNum, pageSize);
    }

    @Override
    public void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] pkb) {
        // Retrieves the profile again and notifies the client once it is stored.
        try {
            LOG.info("Trying to get profile for " + uuid.toString());

            // Validates the profile key
            new ProfileKey(pkb);
            ServiceId.ACI aci = ServiceId.ACI.from(uuid);
            CompletableFuture<SignalServiceProfile> fut = retrieveAndStoreProfile(aci, pkb);
            // The callback runs when the profile future completes, on the thread that completes
            // it, and re-reads the user by ACI before notifying.
            fut.thenAccept((SignalServiceProfile ssp) -> {
                LOG.info("Got new profile, notify client");
                messageListener.updateUser(userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByAci(aci)));
            });
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Retrieves the profile again and notifies the client if the user record changed.
     *
     * @param userRecord
     */
    @Override
    public void retrieveUserByUuidAndProfileKey(UserRecord userRecord) {
        try {
            LOG.info("Trying to get profile for " + userRecord.key());

            ProfileKey profileKey = new ProfileKey(userRecord.profileKey());

            CompletableFuture<SignalServiceProfile> fut = retrieveAndStoreProfile(userRecord.aci(), profileKey.serialize());
            fut.thenAccept((SignalServiceProfile ssp) -> {
                UserRecord newUserRecord = userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByAci(userRecord.aci()));
                if (UserService.isSameUserRecord(userRecord, newUserRecord)) {
                    LOG.info("userrecord did not change, notify client");
                } else {
                    LOG.info("Got new profile, notify client");
                    messageListener.updateUser(newUserRecord);
                }
            });
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Resolves the credential through the account manager with the default locale. It returns
     * empty when the user is unknown or the request fails.
     */
    Optional<ExpiringProfileKeyCredential> getExpiringProfileKeyCredential(ServiceId destination) {

        // Credentials are resolved by ACI
        ServiceId.ACI aci = ServiceId.ACI.from(destination);

        Optional<UserDbRecord> user = userService.getDbUserByAci(aci);

        if (user.isEmpty()) {
            LOG.info("We have to find expiringProfileCredentials for " + aci + " but don't know that user.");
            return Optional.empty();
        }
        try {
            ProfileKey profileKey = new ProfileKey(user.get().profileKey());
            return accountManager.resolveProfileKeyCredential(aci, profileKey, Locale.getDefault());
        } catch (InvalidInputException | NonSuccessfulResponseCodeException | PushNetworkException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }

    private void storeAvatarFromInputStream(InputStream is, RecipientKey recipientKey) throws IOException {
        avatarHelper.setAvatar(recipientKey, is);
    }

    /**
     * MD5 of the whole file as lowercase hex from BigInteger, so leading zero digits are dropped
     * and the string can be shorter than 32 characters. Returns null when reading fails.
     */
    private String getFileHash(Path filePath) {
        try {
            byte[] data = Files.readAllBytes(filePath);
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            return new BigInteger(1, hash).toString(16);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public void storeReactionRecord(CreateReactionRequest request) {
        sqliteStorageBean.getReactionData().addReaction(request);
    }

    /**
     * Returns null when the message has no quote row. The stored quote is still returned when the
     * quoted message itself is gone.
     */
    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey) {
        QuoteRecord basis = sqliteStorageBean.getQuoteData().findQuoteByMessageKey(messageKey);
        if (basis == null) {
            return null;
        }
        // name might be null, if we don't know the name of the quoted user
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(basis.quotedMessageKey());
        UserDbRecord userRecord = messageRecord == null ? null : sqliteStorageBean.getUserData().findByKey(messageRecord.senderKey());
        return FullQuoteRecord.fromQuote(
                basis, userRecord == null ? null : userService.getNameForUser(userRecord)
        );
    }
    
    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey) {
        // A ReactionService is created per call only to convert the stored rows.
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        return sqliteStorageBean.getReactionData()
                .findByMessageKey(messageKey).stream().map(rs::getReactionRecordFromDb).toList();
    }

    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getAttachmentData().findByMessageKey(messageKey);
    }

    @Override
    public List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getReceiptData().findByMessageKey(messageKey);
    }

    /**
     * The lookup and the opening of the stream run on a new cached thread pool. The future
     * completes with the stream, or exceptionally with the IOException, timeout or runtime error.
     */
    @Override
    public CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey key) {
        CompletableFuture<InputStream> answer = new CompletableFuture<>();
        Executors.newCachedThreadPool().submit(() -> {
            AttachmentRecord record = sqliteStorageBean.getAttachmentData().findByKey(key);
            LOG.info("Need to get inputstream for " + record);
            try {
                InputStream is0 = AttachmentUtil.getInputStream(record);
                InputStream is = AttachmentUtil.getAvailableInputStream(is0);
                answer.complete(is);
            } catch (IOException | TimeoutException | RuntimeException ex) {
                LOG.log(Level.SEVERE, null, ex);
                answer.completeExceptionally(ex);
            }
        });
        return answer;
    }

    @Override
    public void updateAttachtmentEncryptedSize(AttachmentKey key, int newSize) {
        sqliteStorageBean.getAttachmentData().setEncryptedSize(key, newSize);
    }

    @Override
    public List<MessageRecord> getMessageHistory(MessageKey messageKey) {
        List<MessageRecord> answer = new ArrayList<>();
        MessageDbRecord record = sqliteStorageBean.getMessageData().findByKey(messageKey);
        if (record != null) {
            answer.add(getMessageRecordFromDb(record));
            MessageKey originalMessageKey = record.originalMessageKey();
            if (originalMessageKey != null) {
                MessageDbRecord originalRecord = sqliteStorageBean.getMessageData().findByKey(originalMessageKey);
                // Follows the originalMessageKey chain recursively, so the list starts with the
                // requested record and each older version follows it, up to one that is not stored.
                if (originalRecord != null) {
                    answer.addAll(getMessageHistory(originalRecord.key()));
                }
            }
        }
        return answer;
    }
    
    
    
    /* start incoming message stuff*/

    public void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderKey, long msgTimestamp) {
        UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(ServiceId.ACI.parseOrNull(reaction.getTargetAuthorAci()));
        //find the original message and the recipient/thread
        MessageDbRecord originalMessage = user == null ? null : sqliteStorageBean.getMessageData().
                getByFromRecipientKeyAndDateSent(user.recipientKey(), reaction.getTargetSentTimestamp());
        if (originalMessage == null) {
            LOG.warning("Reaction to a message that is not stored here, ignore");
            return;
        }
        LOG.info("REACTION, senderKey = " + senderKey + ", targetauthoraci = " + reaction.getTargetAuthorAci());
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        String emoji = reaction.getEmoji();
        if (hasCheatFor(CheatManager.CHEAT_INCOMING_THUMB_SWITCH)) {
            // Use a naive way to flip thumbs up or down
            emoji = new String (CheatManager.flipThumbsUpDown(reaction.getEmojiBytes().toByteArray()));
        }
        rs.storeAndNotifyReaction(emoji, reaction.getRemove(), originalMessage.key(), originalMessage.receiverKey(), senderKey, msgTimestamp);
    }

    /**
     * Rebuilds the library's sticker type from the proto (pack id and key bytes, sticker id, emoji
     * and an attachment pointer) and hands it, with the message, to the bridge.
     */
    public Optional<Attachment> processSticker(SignalServiceProtos.DataMessage.Sticker sticker, Message msg) throws InvalidMessageStructureException {
        SignalServiceAttachmentPointer att = AttachmentPointerUtil.createSignalAttachmentPointer(sticker.getData());
        SignalServiceDataMessage.Sticker realsticker = new SignalServiceDataMessage.Sticker(sticker.getPackId().toByteArray(), 
                sticker.getPackKey().toByteArray(), sticker.getStickerId(), sticker.getEmoji(), att);
        return signalBridge.processSticker(realsticker, msg);
    }

    /**
     * Process sender keys from story sent transcripts
     */
    private void processSenderKeyDistributionMessage(SignalServiceAddress senderAddress, int deviceId, SenderKeyDistributionMessage msg) {
        SignalProtocolAddress addy = new SignalProtocolAddress(senderAddress.getIdentifier(), deviceId);
        LOG.info("process senderkeydistributionmessage for addy = " + addy 
                    + ", senderadd = " + senderAddress + ", sai = " + senderAddress.getIdentifier()
                    + ", devid = " + deviceId);
        sender.processSenderKeyDistributionMessage(addy, msg);            
    }

    /**
     * Handles a transcript of something we sent from another device. The destination is the
     * recipient of the stated service id, replaced by the group when the data or edit message
     * names a known V2 group. The data, story and edit parts are each processed when present, and
     * every data part goes to processDataMessage.
     */
    private void processSentTranscriptMessage(SignalServiceProtos.Envelope envelope, 
                SignalServiceProtos.SyncMessage.Sent transcriptMsg, UserDbRecord sender, RecipientRecord channelRecipient) {
        LOG.info("ProcessSentTranscriptMessage for message with ID " + transcriptMsg.getTimestamp());
        LOG.info("sender = " + sender.key() + " and channelRecipient = " + channelRecipient.key());
        RecipientRecord realDestination = null;
        if (transcriptMsg.hasDestinationServiceId()) {
            String destid = transcriptMsg.getDestinationServiceId();
            // An ACI or PNI that is not stored yet gets a new user; an unparsable one leaves null.
            UserDbRecord destUser = sqliteStorageBean.getUserData().getUserForServiceId(ServiceId.parseOrNull(destid));
            realDestination = destUser == null ? null : sqliteStorageBean.getRecipientData().findByKey(destUser.recipientKey());
        }            
        if (transcriptMsg.hasMessage()) {
            SignalServiceProtos.DataMessage message = transcriptMsg.getMessage();
            if (message.hasGroupCallUpdate()) {
                LOG.warning("GROUPCALLUPDATE");
            }
            GroupRecord group = message.hasGroupV2() ?
                getGroupByMasterKey(message.getGroupV2().getMasterKey().toByteArray()).orElse(null)
                    : null;
            if (group != null) {
                realDestination = group.recipient();
            }
            boolean handled = false;
            if (message.hasFlags()) {
                int flag = message.getFlags();
                if (flag == SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
                    LOG.info("This is an update to the expiration timer");
                }
            }
            if (!handled) {
                signalBridge.processDataMessage(envelope, message, sender, realDestination);
            }
        }
        if (transcriptMsg.hasStoryMessage()) {
            SignalServiceProtos.StoryMessage smsg = transcriptMsg.getStoryMessage();
            try {
                List<SignalServiceProtos.SyncMessage.Sent.StoryMessageRecipient> storyMessageRecipientsList = transcriptMsg.getStoryMessageRecipientsList();
                SignalServiceStoryMessage sssm = SignalServiceContent.createStoryMessage(smsg);
                processSyncStoryMessage(envelope, sender, sssm, storyMessageRecipientsList);
            } catch (InvalidMessageStructureException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        if (transcriptMsg.hasEditMessage()) {
            SignalServiceProtos.EditMessage editMessage = transcriptMsg.getEditMessage();
            SignalServiceProtos.DataMessage dataMessage = editMessage.getDataMessage();
            GroupRecord group = dataMessage.hasGroupV2() ?
                getGroupByMasterKey(dataMessage.getGroupV2().getMasterKey().toByteArray())
                    .orElse(null)
                : null;
            if (group != null) {
                realDestination = group.recipient();
            }
            signalBridge.processDataMessage(envelope, editMessage.getDataMessage(), sender,
                    realDestination, editMessage.getTargetSentTimestamp());
        }

    }

    /**
     * Process storymessage coming from another device, most likely a sent transcript,
     * which is why recipientsList needs to be passed.
     * @param envelope
     * @param sender
     * @param storyMessage
     * @param recipientsList
     */
    private void processSyncStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender,
            SignalServiceStoryMessage storyMessage,
            List<SignalServiceProtos.SyncMessage.Sent.StoryMessageRecipient> recipientsList) {
        Story story = new Story();
        LOG.info("Got storyMessage");
        long timestamp = envelope.getTimestamp();
        story.setTimestamp(timestamp);
        // Expiry is fixed at 24 hours after the envelope time: 1000*60*60*24 = 86,400,000 ms.
        long exp = timestamp + (1000*60*60*24);
        story.setExpiration(exp);
        story.setAuthor(userService.getUserRecordFromDb(sender));
        storyMessage.getGroupContext().ifPresent(groupv2 -> {
            GroupMasterKey groupMasterKey = groupv2.getMasterKey();
            GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(groupMasterKey);
            story.setGroupIdentifier(groupSecretParams.getPublicParams().getGroupIdentifier());
            LOG.info("Story with a groupContext! " + story.groupId());
        });
        storyMessage.getTextAttachment().ifPresent(ssta -> {
            Story.TextStory textStory = new Story.TextStory(ssta);
            story.setTextStory(textStory);
        });
        storyMessage.getFileAttachment().ifPresent(ssa -> {
            // The file name is "media" plus the expiry in ms, so two stories with the same
            // envelope time write to the same file.
            String name = "media" + exp;
            Path dest = SIGNAL_FX_ATTACHMENT_DIR.resolve("stories").resolve(name);
            signalBridge.downloadAndStoreAttachmentMedia(ssa, dest);
            Optional<String> caption = ssa.isPointer() ? ssa.asPointer().getCaption() : ssa.asStream().getCaption();
            Story.FileStory fileStory = new Story.FileStory(dest, ssa.getContentType(), caption);
            story.setFileStory(fileStory);
        });
        // Collect the distribution list ids of all recipients of this story.
        if (!recipientsList.isEmpty()) {

            List<String> distids = new LinkedList<>();
            for (SignalServiceProtos.SyncMessage.Sent.StoryMessageRecipient rec : recipientsList) {
                distids.addAll(rec.getDistributionListIdsList());
            }
            story.setDistributionListId(distids);
        }
        messageListener.gotStory(story);
    }

    /* stuff relevant to processing sync messages */


    private void asyncProcessContactsMessage(SignalServiceProtos.SyncMessage.Contacts msg) {
        // Runs on a dedicated thread so the sync handler returns at once. processContactsMessage
        // only logs.
        Thread t = new Thread("asyncContact") {
            @Override
            public void run() {
                LOG.info("AsyncProcessContact scheduled processContactsMessage, execute now on " + this);
                processContactsMessage(msg);
                LOG.info("AsyncProcessContact scheduled processContactsMessage, executed.");
            }
        };
        LOG.info("Scheduling processContactsMessage, delegated to " + t);
        t.start();
    }

    private void processContactsMessage(SignalServiceProtos.SyncMessage.Contacts msg) {
        LOG.info("DONT Processing contactsync msg");
        LOG.info("WaveManager has done reading/sync contacts ");
    }

    private void asyncProcessKeysMessage(SignalServiceProtos.SyncMessage.Keys msg) {
        // Runs on a dedicated thread, so processKeysMessage and the storage sync it starts do not
        // hold up the sync handler.
        Thread t = new Thread("asyncKeys") {
            @Override
            public void run() {
                LOG.info("AsyncProcessKeys scheduled processKeysMessage, execute now on " + this);
                processKeysMessage(msg);
                LOG.info("AsyncProcessKey scheduled processKeysMessage, executed.");
            }
        };
        LOG.info("Scheduling processKeysMessage, delegated to " + t);
        t.start();
    }

    /**
     * Stores the master key when present, then adopts the storage key unless the same bytes
     * arrived less than 10,000 ms earlier. An adopted key is saved and storage is synced right
     * away. A different key is always adopted, however soon it follows.
     */
    private void processKeysMessage(SignalServiceProtos.SyncMessage.Keys keysMessage) {
        LOG.info("ProcessKeysMessage");
        if (keysMessage.hasMaster()) {
            LOG.info("Set master key");
            byte[] mkb = keysMessage.getMaster().toByteArray();
            sqliteStorageBean.account().setMasterKey(mkb);
        }
        byte[] keyBytes = keysMessage.getStorageService().toByteArray();
        StorageKey key = new StorageKey(keyBytes);
        if (storageKey != null) {
            long delta = System.currentTimeMillis() - storageKeyReceived;
            if (delta < (1000*10) && Arrays.equals(storageKey.serialize(), key.serialize())) {
                // an identical key was received less than 10s ago, ignore this one
                LOG.severe("We received a storageKey, but already had a similar one less than 10s ago");
                return;
            }
        }
        storageKeyReceived = System.currentTimeMillis();
        storageKey = key;
        sqliteStorageBean.storage().setStorageKey(key);
        syncStorage();
    }

    /**
     * Pulls the storage manifest and reads only records not known locally. Story distribution
     * lists, another excluded type, and groups and contacts whose storage ids are already stored
     * are removed first; a failure during that filtering keeps the full list. Group, account,
     * contact and distribution-list records are applied one by one, and the listener gets
     * SignalEvent 2 at the end, even after a caught error.
     */
    private void syncStorage() {
        LOG.info("SyncStorage");
        try {
            // Without a key nothing can be read, so a key is requested and this run ends without
            // sending the event.
            if (storageKey == null) {
                requestStorageKey();
                return;
            }
            SignalStorageManifest storageManifest = accountManager.getStorageManifest(storageKey).get();
            messageListener.storeLocalManifest(storageManifest);
            List<StorageId> storageIds = storageManifest.getStorageIds();
            LOG.info("Got " + storageIds.size() + " storageIds and manifest version = " + storageManifest.getVersion());
            try {
                storageIds = removeByType(storageIds, ManifestRecord.Identifier.Type.STORY_DISTRIBUTION_LIST_VALUE);
                LOG.info("After removing distribution ids, we have " + storageIds.size() + " left.");
                storageIds = removeByType(storageIds, 6); // remove stickerpack
                LOG.info("After removing stickerpack ids, we have " + storageIds.size() + " left.");
                // remove the groups and contacts we already have locally
                List<StorageId> localGroups = sqliteStorageBean.getRecipientData().getGroupV2StorageIds()
                        .stream().map(storageId -> StorageId.forGroupV2(storageId)).toList();
                storageIds = removeExisting(storageIds, localGroups);
                LOG.info("After removing exiting group ids (" + localGroups.size() + "), we have " + storageIds.size() + " left.");
                List<StorageId> localUsers = sqliteStorageBean.getRecipientData().getContactStorageIds()
                        .stream().map(storageId -> StorageId.forContact(storageId)).toList();
                LOG.info("We got local info about " + localUsers.size() + " contacts");
                storageIds = removeExisting(storageIds, localUsers);
                LOG.info("After removing exiting user ids, we have " + storageIds.size() + " left.");
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "(caught) error when trying to diff StorageIds", t);
            }
            List<SignalStorageRecord> records = accountManager.readStorageRecords(storageKey, storageIds);
            // Profile fetches queued by processContact run on this pool. shutdown lets queued jobs
            // finish, and awaitTermination waits at most 20 seconds before going on.
            ExecutorService syncStorageWorkerService = Executors.newFixedThreadPool(8); 
            for (SignalStorageRecord record : records) {
                LOG.info("Record " + record + " with type " + record.getType());
                LOG.info("Record " + record + " with id " + Base64.getEncoder().encodeToString(record.getId().getRaw()) + " and type " + record.getType());
                try {
                    record.getGroupV2().ifPresent(rec -> processGroup(rec));
                    record.getAccount().ifPresent(ctx -> processAccount(ctx));
                    record.getContact().ifPresent(contact -> processContact(contact, syncStorageWorkerService));
                    record.getStoryDistributionList().ifPresent(dist -> processStoryDistributionList(dist));
                } catch (Exception e) {
                    System.err.println("ERR!!! " + e);
                    LOG.log(Level.SEVERE, "Major error parsing a storagerecord", e);
                }
            }
            LOG.info("All jobs for the workerService should be sent now");
            syncStorageWorkerService.shutdown();
            LOG.info("workerService has been shutdown");
            syncStorageWorkerService.awaitTermination(20, TimeUnit.SECONDS);
            LOG.info("workerService has been terminated");
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        messageListener.gotSignalEvent(new SignalEvent(2));
    }

    /**
     * Given list remote and local, only return what is in remote, but not in local
     * @param remote
     * @param local
     * @return
     */
    List<StorageId> removeExisting(List<StorageId> remote, List<StorageId> local) {
        LOG.fine("#elements in local list = " + local.size());
        return remote.stream().
                filter(rem -> ! local.contains(rem)).
                toList();

    }

    /**
     * Keeps the ids whose type differs from the given raw type number.
     */
    List<StorageId> removeByType(List<StorageId> storageIds, int type) {
        return storageIds.stream().filter(sid -> sid.getType() != type).toList();
    }

    public boolean remoteUpdateDisableStories(boolean val) {
        return remoteUpdateDisableStories(val, true);
    }

    /**
     * On an invalid storage key the key is dropped and requested again. When retry is true, the
     * same call is repeated once, with retry false, on a new thread after the key arrives, and
     * true means that retry was started.
     */
    public boolean remoteUpdateDisableStories(boolean val, boolean retry) {
        LOG.info("TODO: We need to set disable stories to " + val + ", allow retry? " + retry);
        try {
            storageManager.setStoriesDisabled(val);
        } catch (IOException ex) {
            LOG.info("Setting stories disabled failed due to " + ex + ", return false.");
            LOG.log(Level.SEVERE, null, ex);
            return false;
        } catch (InvalidKeyException ex) {
            storageKey = null;
            try {
                requestStorageKey();
            } catch (IOException ex1) {
                // Without a key request no new key comes, so there is nothing to retry with.
                LOG.log(Level.SEVERE, null, ex1);
                return false;
            }
            if (retry) {
                return retryAfterKeys(() -> remoteUpdateDisableStories(val, false));
            }
        }
        return false;
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey) {
        LOG.info("Ready to retrieve messages from recipient " + recipientKey);
        return sqliteStorageBean.getMessageData().getByToRecipientKey(recipientKey).stream()
                .filter(r -> r.storyType() == StoryType.NONE).map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long endTime, int maxItems) {
        return sqliteStorageBean.getMessageData().getByToRecipientKeyBefore(recipientKey, endTime, maxItems).stream()
                .filter(r -> r.storyType() == StoryType.NONE)
                .map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<Story> getStories() {
        return storyService.getStories();
    }

    @Override
    public List<SearchMessageRecord> searchMessages(String text) {
        return sqliteStorageBean.getSearchMessageData().searchMessages(text);
    }

    @Override
    public List<SearchMessageRecord> searchMessagesByRecipientKey(String text, RecipientKey recipientKey) {
        return sqliteStorageBean.getSearchMessageData().searchMessagesByToRecipient(text, recipientKey);
    }

    // Waits up to a minute for a storage key, then runs r on a new thread if one arrived.
    private boolean retryAfterKeys(Runnable r) {
        // Polls every 1,000 ms for at most 60,000 ms, so about 60 checks. An interrupt is logged
        // and polling continues.
        long now = System.currentTimeMillis();
        long maxwait = now + 60000L;
        while (storageKey == null && System.currentTimeMillis() < maxwait) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        if (storageKey != null) {
            Thread t = new Thread(r);
            t.start();
            return true;
        }
        return false;
    }

    /**
     * A null or empty key gives empty without a lookup. Only the first byte is logged.
     */
    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKeyBytes) {
        if (masterKeyBytes == null || masterKeyBytes.length == 0) {
            LOG.severe("Can not find a group without master key!");
            return Optional.empty();
        }
        LOG.info("asked to find group with masterKeyBytes[0] = " + masterKeyBytes[0]);
        Optional<GroupRecord> answer = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes);
        LOG.info("Will return " + answer);
        return answer;
    }

    /**
     * Malformed identifier bytes give null, the same as an unknown group.
     */
    public GroupRecord getGroupByGroupIdentifier(byte[] groupIdentifierBytes) {
        try {
            return sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(new GroupIdentifier(groupIdentifierBytes)).orElse(null);
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Members without a service id are left out of the new group. An IOException is logged only.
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
     * Links an edit to its original when origTimestamp is positive and a message from that
     * recipient with that sent time is stored. Otherwise the request is left unchanged.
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
     * If the client's supplier answers true, the ACI store is dropped, postInit runs again on a
     * new thread and rebuilds it, and the restart consumer is called. Without a supplier, only the
     * stack dump happens.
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

    /**
     * Stores the group record from storage, then fetches the group's current state by master key.
     * A null result skips the listener update.
     */
    private void processGroup(SignalGroupV2Record signalGroupRecord) {
        GroupMasterKey groupMasterKey = signalGroupRecord.getMasterKeyOrThrow();
        sqliteStorageBean.getGroupData().createOrUpdate(signalGroupRecord);
        try {
            GroupRecord group = retrieveGroupFromMasterKeyBytes(groupMasterKey.serialize());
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
     * Applies one contact storage record. Contacts without an ACI are skipped. The record is
     * stored, and a profile fetch is queued on workerService when it has a profile key and no
     * unregistered timestamp. The stored identity key for device 1 is compared with the record's
     * only for logging. The listener gets the re-read user.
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
            if (scr.getAci() != null && scr.getUnregisteredTimestamp() == 0) {
                LOG.info("Send a job to workerService from thread " + Thread.currentThread());
                workerService.submit(() -> {
                    LOG.info("Start retrieving profile for " + aciUuid);
                    retrieveAndStoreProfile(scr.getAci().get(), pkb, user.recipientKey());
                    LOG.info("Done retrieving profile for " + aciUuid);
                });
            }
        });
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
        messageListener.updateUser(userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByKey(userKey)));
    }

    /**
     * Writes our account record into the user, preference and account stores and downloads the
     * avatar when a path is set. It then rebuilds the cached Account and hands it to the listener.
     * An avatar path without a profile key throws inside, and the catch-all logs it.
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
     * deleted after that read, or after a failed download or read.
     */
    void storeAvatar(String urlPath, ProfileKey pk, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile(Path.of(tmpDir), "avt", "prof").toFile();
        try {
            legacyAccountManager.getSocket().retrieveProfileAvatar(urlPath, avatarFile, MAX_FILE_STORAGE);
            try (ProfileCipherInputStream is = new ProfileCipherInputStream(new FileInputStream(avatarFile), pk)) {
                avatarHelper.setAvatar(recipientKey, is);
            }
        } finally {
            avatarFile.delete();
        }
    }

    /**
     * Group avatars are not profile-cipher streams. The whole encrypted file is read into memory,
     * decrypted with the group's secret params and stored, and the path avatarHelper wrote to is
     * returned.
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

    /**
     * Recipients are reduced to their identifier strings before the list is handed to the
     * listener. Nothing is stored here.
     */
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
     * Fetches the group from the server and creates a local row when none exists. When the server
     * answered, it stores the new state, plus the avatar if its URL is not empty, and reads the
     * row back. When we are not a member, the stored row is returned unchanged. Invalid master key
     * bytes become an IOException; other server errors surface as IllegalArgumentException from
     * requestDecryptedGroup.
     */
    public GroupRecord retrieveGroupFromMasterKeyBytes(byte[] masterKeyBytes) throws IOException {
        try {
            LOG.info("We will ask the server to retrieve a group with known master key");
            GroupMasterKey groupMasterKey = new GroupMasterKey(masterKeyBytes);

            DecryptedGroup decryptedGroup = requestDecryptedGroup(groupMasterKey);
            GroupRecord group = sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            if (group == null) {
                group = createNewGroup(masterKeyBytes);
            }
            String avatarPathString = null;
            if (decryptedGroup != null) {
                // if we did not get a response, we should return he group as we know it in the database

                LOG.fine("We will update group named " + decryptedGroup.getTitle());
                String avatarUrl = decryptedGroup.getAvatar();
                LOG.info("finer for " + decryptedGroup.getTitle() + " = " + avatarUrl);
                if (!avatarUrl.isEmpty()) {
                    Path avatarPath = storeGroupAvatar(avatarUrl, GroupSecretParams.deriveFromMasterKey(groupMasterKey), group.recipient().key());
                    avatarPathString = avatarPath.toString();

                }
                sqliteStorageBean.getGroupData().updateWithAvatar(groupMasterKey, decryptedGroup, avatarPathString);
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
     * The new row gets a random 32-byte storage id and only the master key. Its other fields come
     * from updateWithAvatar when the server answers.
     */
    private GroupRecord createNewGroup(byte[] mkb) {
        byte[] idb = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(idb);
        StorageId id = StorageId.forGroupV2(idb);
        GroupV2Record.Builder builder = GroupV2Record.newBuilder();
        builder.setMasterKey(ByteString.copyFrom(mkb));
        SignalGroupV2Record storageRecord = new SignalGroupV2Record(id, builder.build());
        GroupKey key = sqliteStorageBean.getGroupData().createOrUpdate(storageRecord);
        return sqliteStorageBean.getGroupData().findByKey(key);
    }

    /**
     * The stored group must exist; its master key drives the server fetch.
     * retrieveGroupByRecipientKey works the same way, starting from a recipient key.
     */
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
        // The message is found by sender ACI and sent time, and an unknown sender or message is
        // ignored. It is marked read, then read again so the listener sees the stored flags.
        String sender = msg.getSenderAci();
        long timestamp = msg.getTimestamp();
        LOG.info("ViewOnce received for message from " + sender + " and ts = " + timestamp);
        Optional<UserRecord> user = userService.getUserByAci(ServiceId.ACI.parseOrNull(sender));

        MessageDbRecord messageRecord = user.map(u -> sqliteStorageBean.getMessageData()
                .getByFromRecipientKeyAndDateSent(u.recipient().key(), timestamp)).orElse(null);
        if (messageRecord == null) {
            LOG.warning("ViewOnce for a message that is not stored here, ignore");
            return;
        }
        sqliteStorageBean.getMessageData().markRead(messageRecord.key(), true);
        messageRecord = sqliteStorageBean.getMessageData()
                .getByFromRecipientKeyAndDateSent(user.get().recipient().key(), timestamp);
        messageListener.gotUpdatedMessageRecord(getMessageRecordFromDb(messageRecord));
    }

    // processing ViewOnce notification from other client, I.e., I tell my client that user
    // looked at it
    @Override
    public void clientViewedOnce(MessageKey key) {
        // Marks our own view locally and updates the listener, then tells the sender with a
        // view-once message at the message's sent timestamp.
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(key);
        sqliteStorageBean.getMessageData().markRead(key, true);
        messageRecord = sqliteStorageBean.getMessageData().findByKey(key);
        messageListener.gotUpdatedMessageRecord(getMessageRecordFromDb(messageRecord));
        UserRecord userRecord = userService.getUserByUserKey(messageRecord.senderKey());
        sendViewOnceMessage(messageRecord.dateSent(), userRecord.aci());
    }

    /**
     * BLOCK blocks and ACCEPT unblocks the named thread, found by ACI or else by group id. DELETE
     * with a group id has the listener drop the group record.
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
        if (msg.getType().equals(SignalServiceProtos.SyncMessage.MessageRequestResponse.Type.DELETE) && msg.hasGroupId()) {
            byte[] groupid = msg.getGroupId().toByteArray();
            GroupRecord group = getGroupByGroupIdentifier(groupid);
            //TODO NEED TO DELETE THREAD
            messageListener.deleteGroupRecord(group);
        }
    }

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
     * Returns whether the user was known. Only known users are changed and reported to the
     * listener.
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
     * Returns whether the group was known. A known group's recipient gets the new blocked state,
     * and the listener receives the re-read group.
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
     * Processes the distribution message into the given store under the shared lock, keyed by the
     * sender's service id and device id.
     */
    private void handleSenderKeyDistributionMessage(SignalServiceProtos.Envelope envelope, ServiceId serviceId, int deviceId, SenderKeyDistributionMessage message, SignalServiceAccountDataStore senderKeyStore) {
        LOG.info("Handle SKDM for " + serviceId);
        SignalProtocolAddress sender = new SignalProtocolAddress(serviceId.toString(), deviceId);
        new SignalGroupSessionBuilder(lock, new GroupSessionBuilder(senderKeyStore)).process(sender, message);
    }

    /**
     * Converts the ended call row into a CallRecord and hands it to the listener.
     */
    void processCallEnded(CallDbRecord dbRecord) {
        CallRecord record = callService.getCallRecordFromDb(dbRecord);
        LOG.info("Call done, send record to Wave!");
        messageListener.gotCallRecord(record);
    }

    /**
     * Maps an envelope type to the matching ciphertext message type.
     */
    private static int envelopeTypeToCiphertextMessageType(int envelopeType) {
        // Every unmatched envelope type falls back to a whisper message.
        switch (envelopeType) {
            case SignalServiceProtos.Envelope.Type.CIPHERTEXT_VALUE:
                return CiphertextMessage.WHISPER_TYPE;
            case SignalServiceProtos.Envelope.Type.PREKEY_BUNDLE_VALUE:
                return CiphertextMessage.PREKEY_TYPE;
            case SignalServiceProtos.Envelope.Type.UNIDENTIFIED_SENDER_VALUE:
                return CiphertextMessage.SENDERKEY_TYPE;
            case SignalServiceProtos.Envelope.Type.PLAINTEXT_CONTENT_VALUE:
                return CiphertextMessage.PLAINTEXT_CONTENT_TYPE;
        }
        return CiphertextMessage.WHISPER_TYPE;
    }

    /**
     * Authorizes with credentials derived from the group secret params. NotInGroupException gives
     * null, and any other failure is rethrown unchecked.
     */
    private DecryptedGroup requestDecryptedGroup(GroupMasterKey groupMasterKey) {
        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(groupMasterKey);
        GroupsV2AuthorizationString authorization = legacyAccountManager.getAuthorization(groupSecretParams);
        try {
            return accountManager.getGroupsV2Api().getGroup(groupSecretParams, authorization);
        } catch (NotInGroupException e) {
            LOG.info("We were requested to decrypt a group that we're not a member of, return null");
            return null;
        } catch (IOException | InvalidGroupStateException | VerificationFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Add a listener that is called with the current network status right away
     * and again whenever the network status changes.
     */
    @Override
    public boolean addNetworkListener(Consumer<Boolean> listener) {
        // This first call runs on the caller's thread. Later calls come from the NetworkMonitor
        // thread.
        listener.accept(networkStatus);
        return networkListeners.add(listener);
    }

    public boolean removeNetworkListener(Consumer<Boolean> listener) {
        return networkListeners.remove(listener);
    }

    /**
     * Wakes up the network monitor so it checks the network status right away
     * instead of waiting for its next periodic check.
     */
    public void hardCheckNetwork() {
        synchronized (networkLock) {
            networkLock.notifyAll();
        }
    }

    /**
     * Each cycle waits up to 10 seconds, or until hardCheckNetwork, then opens a TCP connection to
     * port 443 of a fixed public host. A connection that opens means online. The host is resolved
     * once and again after any failure. Listeners are called only when the status flips, such as
     * from true to false after a failed connect.
     */
    private void checkNetwork() {
        Thread thread = new Thread("NetworkMonitor") {
            @SuppressWarnings("SleepWhileInLoop")
            @Override
            public void run() {
                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName("www.google.com");
                } catch (UnknownHostException ex) {
                    LOG.log(Level.SEVERE, "Can't resolve www.google.com", ex);
                }
                while (true) {
                    try {
                        LOG.info("Ping network. Previous status was " + networkStatus);
                        boolean newStatus;
                        synchronized (networkLock) {
                            networkLock.wait(10000);
                            // newStatus is set to false inside the lock only so it has a value
                            // before the connect attempt.
                            newStatus = false;
                        }
                        try {
                            if (inetAddress == null) {
                                inetAddress = InetAddress.getByName("www.google.com");
                            }
                            Socket socket = new Socket(inetAddress, 443);
                            newStatus = socket.isConnected();
                            socket.close();
                        } catch (Throwable th) {
                            newStatus = false;
                            // reset the address so it is resolved again on the next check
                            inetAddress = null;
                        }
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
     * Unknown styles map to NONE with a warning, so unknown formatting is dropped instead of
     * failing the message.
     */
    public BodyRange.Style getStyleFromProto(int protoStyle) {
        LOG.finest("Need to process proto BodyRange with style = " + protoStyle);
        return switch (protoStyle) {
            case SignalServiceProtos.BodyRange.Style.BOLD_VALUE ->
                BodyRange.Style.BOLD;
            case SignalServiceProtos.BodyRange.Style.ITALIC_VALUE ->
                BodyRange.Style.ITALIC;
            case SignalServiceProtos.BodyRange.Style.SPOILER_VALUE ->
                BodyRange.Style.SPOILER;
            case SignalServiceProtos.BodyRange.Style.STRIKETHROUGH_VALUE ->
                BodyRange.Style.STRIKETHROUGH;
            case SignalServiceProtos.BodyRange.Style.MONOSPACE_VALUE ->
                BodyRange.Style.MONOSPACE;
            default -> {
                LOG.warning("Unrecognized style: " + protoStyle);
                yield BodyRange.Style.NONE;
            }
        };
    }

    /**
     * Unlike createSignalQuoteByMessageKey, this carries the quoted body's ranges, converted one
     * by one by the bridge. The sender must have a service id.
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
        return new SignalServiceDataMessage.Quote(
                id,
                author,
                text,
                List.of(),
                List.of(),
                SignalServiceDataMessage.Quote.Type.NORMAL,
                bodyRanges
        );
    }

    /**
     * Returns null when the user has no service id.
     */
    public ServiceId getServiceId(RecipientKey recipientKey) {
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
        return user.getServiceId().orElse(null);
    }

    /**
     * Each username call builds its own UsernameService over the bridge's network API.
     */
    @Override
    public Username reserveUsername(String nick) {
        LOG.info("Need to create a username");
        UsernameService usernameService = new UsernameService(signalBridge.getNetworkAPI());
        return usernameService.generateUsername(nick);
    }

    /**
     * After the server confirms, the username and link go into the cached Account and the
     * key-value store, and the storage account record is updated (failures only logged). The
     * listener then gets a freshly read Account. It returns true whenever nothing throws.
     */
    @Override
    public boolean confirmReservation(Username reservedUsername) {
        LOG.info("Need to confirm " + reservedUsername);
        UsernameService usernameService = new UsernameService(signalBridge.getNetworkAPI());
        UsernameLink link = usernameService.confirmUsername(reservedUsername);
        getAccount().setUsername(reservedUsername.getUsername());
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

    /**
     * A null link leaves the stored link fields as they were.
     */
    private void storeUsernameLinkForAccountKVS(UsernameLink link) {
        if (link != null) {
            sqliteStorageBean.account().setUsernameLinkEntropy(link.getEntropy());
            sqliteStorageBean.account().setUsernameLinkServerId(link.getServerId());
            sqliteStorageBean.account().setUsernameLinkColor(link.getColor());
        }
    }

    /**
     * Finds the contact's storage id through the user and recipient rows, writes the nickname to
     * storage, and syncs storage again so local data follows. Returns true when both calls
     * finished without IOException or InvalidKeyException.
     */
    @Override
    public boolean updateNickInfo(ServiceId serviceId, String given, String last, String note) {
        try {
            LOG.info("Equation will update nickinfo");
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

    /**
     * A recipient with no service id returns false before any storage call. Otherwise it works
     * like updateNickInfo, with the mute time.
     */
    @Override
    public boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) {
        try {
            ServiceId serviceId = getServiceId(recipientKey);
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
     * The name must start with "b" and be at least 3 characters long. The first two characters are
     * skipped and the rest is parsed as a long. For example, "b_12345" gives 12345, "bx" gives 0,
     * and any rest that cannot be parsed gives 0.
     */
    long getFileTimeStamp(File f) {
        String name = f.getName();
        if (name.length() < 3 || !name.startsWith("b")) {
            return 0;
        }
        String timestamp = name.substring(2);
        try {
            return Long.parseLong(timestamp);
        } catch (Throwable th) {
            LOG.log(Level.SEVERE, "Can't retrieve timestamp from file ", th);
            th.printStackTrace();
            return 0;
        }

    }

    /**
     * Order: enable backups, fetch credentials, set the public key, then download and import. Any
     * failure is logged and the import is skipped.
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
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the backup from the given file through the exporter and imports it. Errors are logged
     * only.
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
     * Status moves through PREPARE, CREATE, then UPLOAD for cloud or WRITE for file, then DONE;
     * any exception sets ERROR. A file export replaces an existing file at path.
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
            LOG.log(Level.SEVERE, null, ex);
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
     * A null ACI means we changed the timer, and timer 0 means disabled. For example, timer 3600
     * with an ACI gives INFO_TIMER_OTHER with the ACI and "3600".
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

    /**
     * Creates a fresh primary-device identity in the stores: random ACI and PNI, a 16-byte random
     * password, device id 1, two registration ids, identity key pairs for both identities, a
     * signed prekey for each and a Kyber prekey for the ACI.
     */
    public void internalCreateAccount(WaveStore aciStore, WaveStore pniStore) throws IOException {
        ServiceId.ACI aci = ServiceId.ACI.from(UUID.randomUUID());
        LOG.info("create ia " + aci);
        ServiceId.PNI pni = new ServiceId.PNI(UUID.randomUUID());

        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        String password = Base64.getEncoder().encodeToString(randomBytes);
        // 16 bytes encode to 24 Base64 characters ending in "=="; dropping the last 2 leaves the
        // 22 data characters.
        password = password.substring(0, password.length() - 2);
        // nextInt(16384) already gives 0..16383, and the 0x3fff mask keeps that same range.
        int registrationId = new SecureRandom().nextInt(16384) & 0x3fff;
        int pniRegistrationId = new SecureRandom().nextInt(16384) & 0x3fff;

        sqliteStorageBean.account().setAci(aci);
        sqliteStorageBean.account().setPni(pni);
        sqliteStorageBean.account().setServicePassword(password);
        sqliteStorageBean.account().setDeviceId(1);
        localDeviceId = 1;
        sqliteStorageBean.account().setRegistrationId(String.valueOf(registrationId));
        sqliteStorageBean.account().setPniRegistrationId(String.valueOf(pniRegistrationId));
        // Both stores are reinitialized only after the new ids, password and registration ids are
        // written to the account store.
        aciStore.reinitialize();
        pniStore.reinitialize();

        IdentityKeyPair aciKeyPair = generateIdentityKeyPair();
        sqliteStorageBean.account().setAciIdentityPrivateKey(aciKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setAciIdentityPublicKey(aciKeyPair.getPublicKey().serialize());
        IdentityKeyPair pniKeyPair = generateIdentityKeyPair();
        sqliteStorageBean.account().setPniIdentityPrivateKey(pniKeyPair.getPrivateKey().serialize());
        sqliteStorageBean.account().setPniIdentityPublicKey(pniKeyPair.getPublicKey().serialize());

        SignedPreKeyRecord aciPreKeyRecord = KeyUtil.generateSignedPreKey(aciKeyPair.getPrivateKey());
        System.err.println("acipk = " + aciPreKeyRecord + " with id " + aciPreKeyRecord.getId());
        aciStore.storeSignedPreKey(aciPreKeyRecord.getId(), aciPreKeyRecord);
        SignedPreKeyRecord pniPreKeyRecord = KeyUtil.generateSignedPreKey(pniKeyPair.getPrivateKey());
        System.err.println("pnipk = " + pniPreKeyRecord + " with id " + pniPreKeyRecord.getId());
        pniStore.storeSignedPreKey(pniPreKeyRecord.getId(), pniPreKeyRecord);

        KyberPreKeyRecord aciKyberPreKeyRecord = KeyUtil.generateKyberPreKey(aciKeyPair.getPrivateKey());
        aciStore.storeKyberPreKey(aciKyberPreKeyRecord.getId(), aciKyberPreKeyRecord);

    }

    public IdentityKeyPair generateIdentityKeyPair() {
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

    /**
     * useQuic defaults to false. A "useQuic" entry must be a Boolean (a null value is ignored);
     * any other type makes the cast throw ClassCastException in the constructor.
     */
    private void parseConfiguration(Map<String, Object> cfg) {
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
        // The proxy flag lives in the preferences and defaults to false.
        return sqliteStorageBean.preference().getBoolean(WaveProxy.PREFERENCE_PROXYSERVER_ENABLED, false);
    }

    @Override
    public void setEnableServerProxy(boolean v) {
        sqliteStorageBean.preference().putBoolean(WaveProxy.PREFERENCE_PROXYSERVER_ENABLED, v);
    }

}
