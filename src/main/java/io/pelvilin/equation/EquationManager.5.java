package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.AvatarHelper;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ExpiringProfileKeyCredential;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.push.exceptions.PushNetworkException;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    private final SqliteStorageBean sqliteStorageBean;

    private Account account;

    StorageKey storageKey = null;

    MessagingClient messageListener;
    public SignalServiceMessageSender sender;
    public SignalServiceAccountManager accountManager;

    private WaveCallManager waveCallManager;
    public ProfileManager profileManager;
    private AvatarHelper avatarHelper;

    private final UserService userService;

    private SignalBridge signalBridge;
    private MessageCollector messageCollector;

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage sssm, UserDbRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        LOG.info("Processing incoming SyncMessage for threadRecipient = " + threadRecipient);

        boolean processed = false;

        // Contacts, keys and fetch-latest are started asynchronously and may still be running when
        // this method returns. Sent transcripts and read receipts are processed before it returns.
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

        // Every branch above is independent, so one sync message can trigger several handlers.
        // Reaching this point with nothing handled, for example a message that carries only a PNI
        // number change, throws and aborts the caller.
        if (processed == false) {
            System.err.println("DIDN'T PROCESS " + sssm);
            throw new RuntimeException("Unprocessed sync msg ");
        }

        LOG.info("Processed INCOMING SyncMessage.");
    }

    /**
     * Only settings present in the message are applied. Values are stored as the strings "true" or
     * "false".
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
     * An unknown user does not stop the fetch. The profile is still retrieved, with a null
     * recipient key.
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
     * The returned future is not awaited by processSyncMessage, so failures inside the task are
     * not reported to it.
     */
    private Future<Void> processFetchTypeMessage(SignalServiceProtos.SyncMessage.FetchLatest fetchType) {
        return CompletableFuture.runAsync(() -> internalProcessFetchTypeMessage(fetchType));
    }

    private void internalProcessFetchTypeMessage(SignalServiceProtos.SyncMessage.FetchLatest fetchType) {
        LOG.info("Need to process fetchMessage with type " + fetchType);
        // LOCAL_PROFILE refreshes our own profile with our own ACI and profile key. Every other
        // type goes through the storage service.
        if (fetchType.getType() == SignalServiceProtos.SyncMessage.FetchLatest.Type.LOCAL_PROFILE) {
            // Retrieve profile
            retrieveAndStoreProfile(sqliteStorageBean.account().getAci(), account.getProfileKey());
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
            // The storage key is requested on a separate thread. Any Throwable is caught and
            // logged so it does not escape the thread silently.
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
     * The expireStarted argument is the envelope timestamp of the sync message, not the time each
     * message was read.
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
            messageCollector.trigger();
        }
        // A channel's lastRead only moves forward. With K -> 250 and a lastRead of 200, it becomes
        // 250 and the unread count is taken after 250. With a lastRead of 300 nothing changes and
        // the client is not notified.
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
     * Recounts messages after the channel's stored lastRead and pushes the count to the client if
     * one is attached. The count is returned either way.
     */
    public int checkUnreadMessagesForChannel(ChannelKey channelKey) {
        ChannelRecord channelRecord = (ChannelRecord) sqliteStorageBean.getChannelData().findByKey(channelKey);
        // Take all the messages later than this one and tell the Client
        int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(channelRecord.recipient().key(), channelRecord.lastRead());
        LOG.info("check unread messages will return " + unreadCount);
        if (messageListener != null) { // It's possible for this to be null, e.g. the client isn't ready yet
            messageListener.gotReadUpdate(channelRecord.recipient().key(), channelRecord.lastRead(), unreadCount);
        }
        return unreadCount;
    }

    @Override
    public void clientRead(ChannelKey channelKey, long timestamp) {
        // client tells us (basically) we read all messages up to ts now.
        ChannelRecord channelRecord = (ChannelRecord) sqliteStorageBean.getChannelData().findByKey(channelKey);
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
                // lastRead is stored before the receipt is sent, so a failing send does not roll
                // it back.
                sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
                List<Long> timestamps = records.stream().map(record -> record.dateSent()).toList();
                // To send out the read receipt, we need to provide a destinationId
                UserDbRecord destUser = (UserDbRecord) sqliteStorageBean.getUserData().findByKey(records.get(0).senderKey());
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
        return (GroupRecord) sqliteStorageBean.getGroupData().findByKey(groupKey);
    }

    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        // On a SQLException the map holds only the packs loaded before the failure. If findAll
        // itself fails, the map is empty.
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
            // SQL failures are logged and rethrown as unchecked exceptions, so callers get no
            // partial list.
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
        return (ChannelRecord) sqliteStorageBean.getChannelData().findByKey(key);
    }

    /**
     * Returns null when no channel exists for the recipient key, so callers must check.
     */
    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(recipientKey);
        if (channelKey != null) {
            return (ChannelRecord) sqliteStorageBean.getChannelData().findByKey(channelKey);
        }
        LOG.info("Asked to find channel with recipient key " + recipientKey + ", but couldn't find it.");
        return null;
    }

    @Override
    public List<ChannelRecord> searchChannels(String query, int limit, int offset) {
        return sqliteStorageBean.getChannelData().queryChannels(query, limit, offset);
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
            // Runs only if the fetch completes normally, and then notifies the client without
            // checking whether the record changed. A failed fetch is not logged here.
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

            // Validates the stored key bytes before use; the serialized form is what gets passed
            // on.
            ProfileKey profileKey = new ProfileKey(userRecord.profileKey());

            CompletableFuture<SignalServiceProfile> fut = retrieveAndStoreProfile(userRecord.aci(), profileKey.serialize());
            fut.thenAccept((SignalServiceProfile ssp) -> {
                UserRecord newUserRecord = userService.getUserRecordFromDb(sqliteStorageBean.getUserData().findByAci(userRecord.aci()));
                // Avoids a client update when the refreshed record is the same as the one passed
                // in.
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
     * Returns empty for an unknown user, an invalid stored profile key, or a failed server
     * request, so callers must handle absence rather than exceptions.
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
     * Returns the MD5 as lowercase hex without leading zeros, because BigInteger drops them. A
     * digest starting with byte 0x0f yields 31 characters instead of 32. Returns null if the file
     * cannot be read.
     */
    private String getFileHash(Path filePath) {
        try {
            byte[] data = Files.readAllBytes(filePath);
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            String checksum = new BigInteger(1, hash).toString(16);
            return checksum;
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

    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey) {
        // Returns null when the message quotes nothing.
        QuoteRecord basis = sqliteStorageBean.getQuoteData().findQuoteByMessageKey(messageKey);
        if (basis == null) {
            return null;
        }
        // name might be null, if we don't know the name of the quoted user
        MessageDbRecord messageRecord = (MessageDbRecord) sqliteStorageBean.getMessageData().findByKey(basis.quotedMessageKey());
        UserDbRecord userRecord = messageRecord == null ? null : (UserDbRecord) sqliteStorageBean.getUserData().findByKey(messageRecord.senderKey());
        return FullQuoteRecord.fromQuote(
                basis, userRecord == null ? null : userService.getNameForUser(userRecord)
        );
    }
    
    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey) {
        // A new ReactionService is built on every call, bound to the current messageListener.
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        return sqliteStorageBean.getReactionData()
                .findByMessageKey(messageKey).stream().map(rs::getReactionRecordFromDb).toList();
    }

    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getAttachmentData().findByMessageKey(messageKey);
    }

}
