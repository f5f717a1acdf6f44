package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.distributionlist.CreateDistributionListRequest;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.groups.GroupChangeFailedException;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.libsignal.zkgroup.profiles.ProfileKeyVersion;
import org.signal.storageservice.protos.groups.GroupChange;
import org.whispersystems.signalservice.api.crypto.ProfileCipher;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEditMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.messages.calls.SignalServiceCallMessage;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfileWrite;
import org.whispersystems.signalservice.api.push.DistributionId;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.util.concurrent.ListenableFuture;

/**
 * Equation main logic class.
 *
 */
public class EquationManager implements EquationAPI, IncomingSignalAPI {

    private final static Logger LOG = Logger.getLogger(EquationManager.class.getName());

    private final SqliteStorageBean sqliteStorageBean;

    private Account account;

    MessagingClient messageListener;
    AccountManager legacyAccountManager;
    public ProfileManager profileManager;
    private final UserService userService;

    private SignalBridge signalBridge;

    private GroupManager groupManager;

    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        return sqliteStorageBean.getDraftData().findDraftForChannel(channelKey);
    }

    @Override
    public void clearDraft(ChannelKey channelKey) {
        sqliteStorageBean.getDraftData().clearDraft(channelKey);
        // The listener is told only after the draft is removed from storage.
        messageListener.clearedDraft(channelKey);
    }

    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest updateDraftRequest) {
        sqliteStorageBean.getDraftData().updateDraft(channelKey, updateDraftRequest);
        // Reads the draft back so the listener gets the stored state. If no draft is found, the
        // listener is not told.
        sqliteStorageBean.getDraftData().findDraftForChannel(channelKey).ifPresent(messageListener::updatedDraft);
    }

    @Override
    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        // Keeps one record per identifier, the one with the highest version. For example, versions
        // 1, 3 and 2 under one identifier return only version 3. The result follows HashMap key
        // order, not stored order.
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
            // Comparator never returns 0, so when two records share a version the one kept depends
            // on stream order.
            CanvasDbRecord one = map.get(identifier).stream().sorted((a, b) -> {
                return a.version() > b.version() ? -1 : 1;
            }).findFirst().orElseThrow();
            answer.add(one);
        }
        return answer;
    }

    @Override
    public void updateCanvas(CanvasDbRecord record) {
        CanvasDbRecord storedRecord = storeRecord(record);

        // The local store and listener are updated before sending, so a failed send leaves the
        // canvas changed locally. The IOException is only logged.
        if (messageListener != null) {
            messageListener.gotCanvasUpdate(storedRecord);
        }
        try {
            signalBridge.sendCanvasMessage(storedRecord);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    CanvasDbRecord storeRecord(CanvasDbRecord record) {
        CanvasDbRecord exists = sqliteStorageBean.getCanvasData().findByKey(record.key());
        ChannelKey channelKey = record.channelKey();
        String id = record.identifier();
        LOG.info("exists = " + exists + " and key = " + record.key() + " and channelkey = " + record.channelKey());
        // A record with no stored row under its key is created with self as author. Otherwise the
        // stored row is updated with self as the editor. Both narrow the version to int.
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
        // Reads back through the channel list instead of by key, returning the first record of
        // this channel whose identifier matches. Throws NoSuchElementException if none is found.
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

    public void storeQuoteInfo(MessageKey messageKey, MessageKey quotedMessageKey, SignalServiceDataMessage.Builder builder) {
        SignalServiceDataMessage.Quote signalQuote = createSignalQuoteByMessageKey(quotedMessageKey);
        builder.withQuote(signalQuote);
        // The quote text is taken from the built Signal quote, so the local record matches what
        // was attached to the builder. Callers must build the message after this call.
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
        // The info message timestamp is taken before the send.
        final long now = System.currentTimeMillis();
        messageRequest.setTimestamp(now);
        messageRequest.setSenderKey(sqliteStorageBean.getUserCache().getSelf().key());
        messageRequest.setReceiverKey(receiverKey);
        // Any exception returns null, and no info message is inserted when the send fails.
        try {
            // First send to recipient, only after this store
            // the 'timer updated' infomessage locally.
            if (rec.isGroup()) {
                sendModifyGroupTimerMessage(receiverKey, timer);
            } else {
                sendModifyUserTimerMessage(receiverKey, timer);
                // For a single user, the timer is stored and its version bumped only after the
                // send succeeded. The version is read back after the timer write, so a stored 4
                // becomes 5.
                sqliteStorageBean.getRecipientData().setExpireMessages(receiverKey, timer);
                int oldVersion = sqliteStorageBean.getRecipientData().findByKey(receiverKey).expireTimerVersion();
                sqliteStorageBean.getRecipientData().setExpireTimerVersion(receiverKey, oldVersion + 1);
            }

            final InfoMessage infoMessage = createTimerInfoMessage(timer );
            messageRequest.setInfoMessage(infoMessage);
            MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
            messageListener.gotRecipientExpirationUpdate(receiverKey, timer);
            return getMessageRecordFromDb(sqliteStorageBean.getMessageData().findByKey(messageKey));
        } catch (Exception e) {
            e.printStackTrace();
            LOG.log(Level.SEVERE, "send expire timer message failed " , e);
            return null;
        }
    }

    public long sendModifyUserTimerMessage(RecipientKey recipientKey, int timer)
            throws IOException {
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);

        SignalServiceDataMessage.Builder builder = SignalServiceDataMessage.newBuilder();
        builder.asExpirationUpdate(true).withExpiration(timer);
        SignalServiceDataMessage message = builder.build();

        LOG.info("Sending to " + user.getServiceId());

        // Throws NoSuchElementException when the user record has no service id.
        return sendSignalMessage(user.getServiceId().get(), message);
    }

    /**
     * Group timer updates are not supported and always throw.
     */
    public int sendModifyGroupTimerMessage(RecipientKey groupRecipientKey, int timer) {
        throw new UnsupportedOperationException();
    }


    /**
     * Builds an info message request sent by self, with the given timestamp.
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

    @Override
    public DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> recipients) {
        // New lists start with privacy mode UNKNOWN, and the stored record is read back by its new
        // key.
        DistributionListKey distributionListKey = sqliteStorageBean.getDistributionListData().create(CreateDistributionListRequest.newBuilder()
                .name(name)
                .recipients(recipients)
                .privacyMode(DistributionListDbRecord.PrivacyMode.UNKNOWN)
                .build());
        return sqliteStorageBean.getDistributionListData().findByKey(distributionListKey);
    }

    @Override
    public void sendStory(Story story) {
        // A story may carry both a group and a distribution list. Each one that is present gets
        // its own send.
        story.group().ifPresent(group -> {
            LOG.info("Will send a story to group " + group.key());
            Set<UserKey> groupUsers = getGroupUsers(group);
            final DistributionId distributionId = group.distributionId();
            // Group stories pass the group context and identifier. Distribution list stories pass
            // a null context and no identifier.
            signalBridge.sendStory(story, group.recipient(), groupUsers, distributionId, getV2Group(group), Optional.of(group.getGroupIdentifier()));
        });
        story.distributionList().ifPresent(distributionList -> {
            LOG.info("Will send a custom story to distribution list " + distributionList.key());
            Set<UserKey> users = getDistributionListUsers(distributionList);
            final DistributionId distributionId = DistributionId.from(distributionList.distributionId());
            signalBridge.sendStory(story, distributionList.recipient(), users, distributionId, null, Optional.empty());
        });
    }

    public long sendSignalMessage(ServiceId serviceId, SignalServiceDataMessage message)
            throws IOException {
        // With no database record, the bridge gets null for it.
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
        // The send timestamp is taken when this is called, and no group context is passed.
        return internalSendGroupMessage(groupRecipientKey, message, System.currentTimeMillis(), attachment, null);
    }

    private long internalSendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, long timestamp, List<Attachment> attachment, SignalServiceGroupV2 groupContext )
            throws IOException, InvalidCertificateException, InvalidInputException,
            UntrustedIdentityException, NoSessionException, InvalidKeyException,
            InvalidRegistrationIdException {
        return signalBridge.internalSendGroupMessage( groupRecipientKey, waveMessage, timestamp, attachment, groupContext );
    }

    private SignalServiceDataMessage.Quote createSignalQuoteByMessageKey(MessageKey quotedMessageKey) {
        // A null key means no quote and returns null.
        if (quotedMessageKey != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(quotedMessageKey);
            UserDbRecord userRecord = sqliteStorageBean.getUserData().findByKey(quoteRecord.senderKey());
            // The quoted message's sender must have a service id, or this throws
            // NoSuchElementException. The quote carries the original send date and body.
            ServiceId quoteAuthor = userRecord.getServiceId().orElseThrow();
            SignalServiceDataMessage.Quote signalQuote = new SignalServiceDataMessage.Quote(
                    quoteRecord.dateSent(),
                    quoteAuthor,
                    quoteRecord.body(),
                    List.of(),
                    List.of(),
                    SignalServiceDataMessage.Quote.Type.NORMAL,
                    List.of());
            return signalQuote;
        }

        return null;
    }

    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach(result -> {
            // Only results with an identity failure are handled. The profile refresh runs in the
            // profile manager without waiting, so this returns before any profile is stored.
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
                final ServiceId serviceId = result.getAddress().getServiceId();
                // The address is converted to an ACI before looking up the stored user.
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

    public void updateGroupLink(GroupRecord group) {
        try {
            // Exceptions from cycling the link password are logged, not thrown, and the group is
            // not fetched again.
            groupManager.cycleGroupLinkPassword(group);
            LOG.warning("Updating group link, we no longer retrieve the group (again)");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void updateGroupTitleAndDescription(String title, String description, GroupKey groupKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateGroupTitleAndDescription(String title, String description, byte[] avatarBytes, GroupRecord group) {

        try {
            // The group change is announced with its serialized bytes first, and only then is the
            // group fetched again from its master key. Failures are logged, not thrown.
            GroupChange change = groupManager.updateGroupTitleDescriptionAndAvatar(title, description, avatarBytes, group);
            modifiedGroupMessage(group, System.currentTimeMillis(), change.toByteArray());
            retrieveGroupFromMasterKeyBytes(group.masterKeyBytes());
        } catch (IOException | GroupChangeFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void updateGroupAdminRole(GroupKey groupKey, UserKey memberKey, boolean admin) {
        // Both the group and the member must exist before the group manager is called. The member
        // must also have a service id, or get() throws.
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

    @Override
    public void updateMyProfile(String name, String about, boolean hasAvatar, Optional<Path> avatar) {
        UserRecord self = getSelf();
        ServiceId.ACI aci = self.aci();
        try {
            self.profileKey();
            ProfileKey pk = new ProfileKey(self.profileKey());
            ProfileKeyVersion pkVersion = pk.getProfileKeyVersion(aci.getLibSignalAci());
            LOG.info("pkversion = " + pkVersion.serialize());

            ListenableFuture<SignalServiceProfile> sspFuture = legacyAccountManager.getSocket().retrieveVersionedProfile(self.aci(), new ProfileKey(self.profileKey()),Optional.empty());
            // Each profile fetch waits at most 10 seconds. A timeout or any listed failure is only
            // logged, and nothing is stored locally.
            SignalServiceProfile ssp = sspFuture.get(10, TimeUnit.SECONDS);
            ProfileCipher pc = new ProfileCipher(pk);

            // A null name or about keeps the value already on the server by decoding its Base64
            // ciphertext. The about emoji and badges are always carried over unchanged.
            byte[] encName = name == null ? Base64.getDecoder().decode(ssp.getName()) :  pc.encryptString(name, ProfileCipher.getTargetNameLength(name));
            byte[] encAbout = about == null ? Base64.getDecoder().decode(ssp.getAbout()) : pc.encryptString(about, ProfileCipher.getTargetAboutLength(about));
            byte[] encAboutEmoji = Base64.getDecoder().decode(ssp.getAboutEmoji());

            List<String> badgeIds = ssp.getBadges().stream().map(badge -> {
                return badge.getId();
            }).toList();

            // The profile key version and the commitment are both derived from the account ACI, so
            // they match the key used to encrypt the fields above.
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
            // Asks other devices to fetch the new local profile, then reads the profile back so
            // the stored copy matches what the server now holds.
            sendSyncMessage(SignalServiceSyncMessage.forFetchLatest(SignalServiceSyncMessage.FetchType.LOCAL_PROFILE));
            // get the data from the server again
            sspFuture = legacyAccountManager.getSocket().retrieveVersionedProfile(self.aci(), new ProfileKey(self.profileKey()),Optional.empty());
            ssp = sspFuture.get(10, TimeUnit.SECONDS);

            // The account and own user record are rebuilt only after the profile is stored, so the
            // listener sees the updated values.
            sqliteStorageBean.getUserData().storeProfile(self.aci(), ssp, self.profileKey());
            account = retrieveAccount();
            messageListener.updateAccount(account);
            UserRecord myUserRecord = userService.getUserByUserKey(getSelf().key());
            messageListener.updateUser(myUserRecord);

        } catch (InvalidInputException | TimeoutException | InterruptedException | ExecutionException | IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Self is filtered out, so sending to a group never targets the own account. Duplicate
     * memberships collapse in the set.
     */
    public Set<UserKey> getGroupUsers(GroupRecord group) {
        final UserKey selfKey = sqliteStorageBean.getUserCache().getSelf().key();
        return group.members().stream().map(MembershipRecord::userKey).filter(key -> !key.equals(selfKey)).collect(Collectors.toSet());
    }

    /**
     * Groups are expanded into their members, excluding self, and contacts are added directly. Any
     * other recipient type is ignored. The set keeps a user in several entries only once.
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

}
