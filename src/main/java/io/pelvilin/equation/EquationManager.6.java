package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.SignalEvent;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.messages.SignalServiceContent;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceStoryMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.SignalStorageRecord;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.AttachmentPointerUtil;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

/**
 * Implements both the client-facing EquationAPI and the IncomingSignalAPI used for processing
 * incoming Signal content. Holds the storage key state shared by the sync and retry paths.
 */
public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private final static Logger LOG = Logger.getLogger(EquationManager.class.getName()); 

    private final SqliteStorageBean sqliteStorageBean;

    /**
     * directory configuration
     */
    public Path SIGNAL_FX_ATTACHMENT_DIR;


    /**
     * Null means no storage key is known. processKeysMessage sets it, an InvalidKeyException in
     * remoteUpdateDisableStories clears it, and retryAfterKeys polls it.
     */
    StorageKey storageKey = null;

    /** In ms (System.currentTimeMillis())*/
    long storageKeyReceived = 0;

    MessagingClient messageListener;
    
    public SignalServiceMessageSender sender;
    
    public SignalServiceAccountManager accountManager;
    
    public StorageManager storageManager; 

    private final UserService userService;
    private final StoryService storyService;
    private SignalBridge signalBridge;

    @Override
    public List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        return sqliteStorageBean.getReceiptData().findByMessageKey(messageKey);
    }

    @Override
    public CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey key) {
        CompletableFuture<InputStream> answer = new CompletableFuture<>();
        // Returns at once. The future completes on a thread from a new cached pool created for
        // each call, either with the stream or exceptionally on IOException or TimeoutException.
        Executors.newCachedThreadPool().submit(() -> {
            AttachmentRecord record = sqliteStorageBean.getAttachmentData().findByKey(key);
            LOG.info("Need to get inputstream for " + record);
            try {
                InputStream is0 = AttachmentUtil.getInputStream(record);
                InputStream is = AttachmentUtil.getAvailableInputStream(is0);
                answer.complete(is);
            } catch (IOException | TimeoutException ex) {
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
                // requested record and each older version follows it.
                answer.addAll(getMessageHistory(originalRecord.key()));
            }
        }
        return answer;
    }
    
    
    
    /* start incoming message stuff*/

    public void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderKey, long msgTimestamp) {
        UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(ServiceId.ACI.parseOrNull(reaction.getTargetAuthorAci()));
        //find the original message and the recipient/thread
        MessageDbRecord originalMessage = sqliteStorageBean.getMessageData().
                getByFromRecipientKeyAndDateSent(user.recipientKey(), reaction.getTargetSentTimestamp());
        LOG.info("REACTION, senderKey = " + senderKey + ", targetauthoraci = " + reaction.getTargetAuthorAci());
        ReactionService rs = new ReactionService(sqliteStorageBean, messageListener);
        String emoji = reaction.getEmoji();
        if (hasCheatFor(CheatManager.CHEAT_INCOMING_THUMB_SWITCH)) {
            // Use a naive way to flip thumbs up or down
            emoji = new String (CheatManager.flipThumbsUpDown(reaction.getEmojiBytes().toByteArray()));
        }
        // The reaction is stored against the target message's key and its receiverKey, so it lands
        // in the thread of that message rather than the sender's.
        rs.storeAndNotifyReaction(emoji, reaction.getRemove(), originalMessage.key(), originalMessage.receiverKey(), senderKey, msgTimestamp);
    }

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

    private void processSentTranscriptMessage(SignalServiceProtos.Envelope envelope, 
                SignalServiceProtos.SyncMessage.Sent transcriptMsg, UserDbRecord sender, RecipientRecord channelRecipient) {
        LOG.info("ProcessSentTranscriptMessage for message with ID " + transcriptMsg.getTimestamp());
        LOG.info("sender = " + sender.key() + " and channelRecipient = " + channelRecipient.key());
        // Stays null unless the transcript names a destination service id or a group. A group
        // found from the master key overrides the service id destination.
        RecipientRecord realDestination = null;
        if (transcriptMsg.hasDestinationServiceId()) {
            String destid = transcriptMsg.getDestinationServiceId();
            ServiceId.ACI destAci = ServiceId.ACI.parseOrNull(destid);
            Optional<UserDbRecord> destUser = userService.getDbUserByAci(destAci);
            realDestination = sqliteStorageBean.getRecipientData().findByKey(destUser.get().recipientKey());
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
            // handled is never set, so expiration timer updates are only logged and still pass
            // through processDataMessage.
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
        // One transcript can carry a data message, a story and an edit. Each is handled on its
        // own, and the edit section starts from whatever realDestination the earlier sections
        // left.
        if (transcriptMsg.hasStoryMessage()) {
            SignalServiceProtos.StoryMessage smsg = transcriptMsg.getStoryMessage();
            try {
                List<SignalServiceProtos.SyncMessage.Sent.StoryMessageRecipient> storyMessageRecipientsList = transcriptMsg.getStoryMessageRecipientsList();
                // A malformed story is logged and skipped. Any data message or edit in the same
                // transcript is still processed.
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
            // The target sent timestamp is passed so the bridge can match the edit to the message
            // it replaces.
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
        // Stories expire 24 hours after the envelope timestamp. 1000*60*60*24 = 86,400,000 fits in
        // an int, so a timestamp of 1,000 gives 86,401,000.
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
            // The file name is built from the expiration time. An expiration of 86,401,000 gives
            // stories/media86401000 under the attachment directory.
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
        // Runs on a new thread on every call, so the caller does not wait for contact processing.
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
        // Runs on a new thread on every call. The storage sync started by processKeysMessage
        // therefore runs on this thread, not the caller's.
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

    private void processKeysMessage(SignalServiceProtos.SyncMessage.Keys keysMessage) {
        LOG.info("ProcessKeysMessage");
        if (keysMessage.hasMaster()) {
            LOG.info("Set master key");
            byte[] mkb = keysMessage.getMaster().toByteArray();
            sqliteStorageBean.account().setMasterKey(mkb);
        }
        byte[] keyBytes = keysMessage.getStorageService().toByteArray();
        StorageKey key = new StorageKey(keyBytes);
        // Only an identical key received within 10,000 ms is dropped. If the same key arrived at
        // t=0, a repeat at t=9,999 is ignored and one at t=10,000 starts another sync. A different
        // key is always accepted.
        if (storageKey != null) {
            long delta = System.currentTimeMillis() - storageKeyReceived;
            if (delta < (1000*10) && Arrays.equals(storageKey.serialize(), key.serialize())) {
                // an identical key was received less than 10s ago, ignore this one
                LOG.severe("We received a storageKey, but already had a similar one less than 10s ago");
                return;
            }
        }
        // The time, the in-memory key and the stored key are all updated before syncStorage, which
        // reads storageKey.
        storageKeyReceived = System.currentTimeMillis();
        storageKey = key;
        sqliteStorageBean.storage().setStorageKey(key);
        syncStorage();
    }

    private void syncStorage() {
        LOG.info("SyncStorage");
        try {
            // This return skips the SignalEvent at the end, so no completion event fires when the
            // key is missing.
            if (storageKey == null) {
                requestStorageKey();
                return;
            }
            SignalStorageManifest storageManifest = accountManager.getStorageManifest(storageKey).get();
            messageListener.storeLocalManifest(storageManifest);
            List<StorageId> storageIds = storageManifest.getStorageIds();
            LOG.info("Got " + storageIds.size() + " storageIds and manifest version = " + storageManifest.getVersion());
            // A failure while diffing is logged, and storageIds keeps the result of the last step
            // that completed. The read below then fetches that possibly larger set.
            try {
                storageIds = removeByType(storageIds, 5); // remove distribution lists stuff
                LOG.info("After removing distribution ids, we have " + storageIds.size() + " left.");
                storageIds = removeByType(storageIds, 6); // remove stickerpack
                LOG.info("After removing stickerpack ids, we have " + storageIds.size() + " left.");
                // remove the groups and contacts we already have locally
                List<StorageId> localGroups = sqliteStorageBean.getRecipientData().getGroupV2StorageIds()
                        .stream().map(storageId -> StorageId.forGroupV2(storageId)).toList();
                // removeExisting uses List.contains, so its cost grows with the product of the
                // remote and local sizes.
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
            storageManifest.getAccountStorageId();
            List<SignalStorageRecord> records = accountManager.readStorageRecords(storageKey, storageIds);
            // Only contact processing is handed to this pool. Groups, account and distribution
            // lists are processed on the current thread in record order.
            ExecutorService syncStorageWorkerService = Executors.newFixedThreadPool(8); 
            for (SignalStorageRecord record : records) {
                LOG.info("Record " + record + " with type " + record.getType());
                LOG.info("Record " + record + " with id " + Base64.getEncoder().encodeToString(record.getId().getRaw()) + " and type " + record.getType());
                // Errors are caught per record, so one bad record does not stop the rest.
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
            // shutdown lets queued contact jobs finish. awaitTermination waits at most 20 seconds
            // and its result is ignored, so jobs still running after that continue past this
            // method.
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
        // Reached after a completed sync or after an IOException, InvalidKeyException or
        // InterruptedException was caught. It is not reached when no storage key was known.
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
        // Keeps remote order and duplicates. Stream.toList returns an unmodifiable list.
        return remote.stream().
                filter(rem -> ! local.contains(rem)).
                toList();

    }

    List<StorageId> removeByType(List<StorageId> storageIds, int type) {
        // Drops every id whose numeric type equals type and keeps the order of the rest.
        return storageIds.stream().filter(sid -> sid.getType() != type).toList();
    }

    public boolean remoteUpdateDisableStories(boolean val) {
        return remoteUpdateDisableStories(val, true);
    }

    /**
     * A successful update also returns false. True comes only from retryAfterKeys, meaning a retry
     * was started on another thread, not that the retry succeeded.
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
            // Clearing the key makes retryAfterKeys wait for a new key, since processKeysMessage
            // ignores nothing once storageKey is null.
            storageKey = null;
            try {
                requestStorageKey();
            } catch (IOException ex1) {
                // A retry is scheduled only when requesting the key throws IOException. If the
                // request succeeds, the method returns false with no retry.
                return retryAfterKeys(() -> remoteUpdateDisableStories(val, false)); 
            }
        }
        return false;
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey) {
        LOG.info("Ready to retrieve messages from recipient " + recipientKey);
        // Story messages are excluded; only records with StoryType.NONE are returned.
        return sqliteStorageBean.getMessageData().getByToRecipientKey(recipientKey).stream()
                .filter(r -> r.storyType() == StoryType.NONE).map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long endTime, int maxItems) {
        // endTime and maxItems are applied by the query before story messages are filtered out, so
        // fewer than maxItems records may come back.
        return sqliteStorageBean.getMessageData().getByToRecipientKeyBefore(recipientKey, endTime, maxItems).stream()
                .filter(r -> r.storyType() == StoryType.NONE).filter(r -> r.storyType() == StoryType.NONE)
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
        // Polls once per second for up to 60,000 ms. An interrupt is logged and polling continues.
        // The runnable's own outcome is never seen here, because it runs on a new thread after
        // true is returned.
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

}
