/*
 * Defines the contract between a messaging client front end and its backend for account
 * provisioning and registration, the local store of users, groups, channels, messages,
 * attachments, drafts and stickers, outgoing messages, reactions and stories, calls, backups,
 * usernames and runtime switches. Callbacks for fatal errors, restart requests, incoming messages
 * and network state are handed to the backend through its setter and listener methods. Many
 * methods carry default bodies that do nothing and return null, an empty list, true, false or -1,
 * so an implementation only has to override the abstract methods plus the features it supports.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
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
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos;

public interface EquationAPI {

    /**
     * The boolean result reports whether setup succeeded; its meaning is fixed by each
     * implementation.
     */
    boolean initialize();

    /**
     * The default does nothing, so listening only starts in implementations that override this.
     */
    default void startListening() {}

    boolean isProvisioned();

    UserRecord getSelf();

    /**
     * Status text produced while the account is created is passed to onStatus; an IOException ends
     * the linking attempt.
     */
    void createAccount(ProvisioningProtos.ProvisionMessage provisionMessage, String deviceName, DeviceLinkOptions deviceLinkOptions, Consumer<String> onStatus) throws IOException;

    Account getAccount();

    List<UserRecord> getAllUsers();

    UserRecord getUserByRecipientKey(RecipientKey recipientKey);

    /**
     * The default returns null for every key, so callers must treat null as "not found" unless an
     * implementation overrides this.
     */
    default UserRecord getUserByUserKey(UserKey userKey) { return null; }

    String searchByUsername(String s);

    List<GroupRecord> getAllGroups();

    GroupRecord getGroupRecordByRecipientKey(RecipientKey rkey);

    List<ChannelRecord> getAllChannels();

    ChannelRecord getChannelByKey(ChannelKey k);

    @Deprecated(forRemoval = true)
    default ChannelRecord getChannelForRecipientKey(RecipientKey r) { return null; }

    ChannelRecord getChannelByRecipientKey(RecipientKey r);

    List<ChannelRecord> searchChannels(String query, int pageNum, int pageSize);

    List<MessageRecord> getMessagesForRecipientKey(RecipientKey r);

    /**
     * This overload takes a timestamp and a page size in addition to the key; the other overload
     * takes only the key.
     */
    List<MessageRecord> getMessagesForRecipientKey(RecipientKey r, long timestamp, int pageSize);

    /**
     * The default returns an immutable empty list rather than null, so results can be iterated
     * without a null check.
     */
    default List<MessageRecord> getMessageHistory(MessageKey messageKey) { return List.of(); }

    List<SearchMessageRecord> searchMessages(String query);

    List<SearchMessageRecord> searchMessagesByRecipientKey(String query, RecipientKey r);

    FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey);

    List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey);

    default List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) { return List.of(); }

    List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey);

    /**
     * Unlike the list defaults, this default returns null instead of a future, so callers must
     * check for null before chaining on the result.
     */
    default CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey attachmentKey) { return null; }

    default void updateAttachtmentEncryptedSize(AttachmentKey key, int newSize) {}

    Map<StickerPackRecord, List<StickerRecord>> getStickerPacks();

    Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey);

    default List<Story> getStories() { return List.of(); }

    void startProvisioning(ProvisioningClient client);

    void storeReactionRecord(CreateReactionRequest createReactionRequest);

    void clientRead(ChannelKey channelKey, long timestamp);

    default void clientViewedOnce(MessageKey key) { }

    void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey);

    default void retrieveUserByUuidAndProfileKey(UserRecord rec) { }

    void deleteMessage(MessageKey messageKey, boolean forEveryone);

    default void deleteMessagesByRecipientKey(RecipientKey recipientKey, long timestamp) { }

    void clearDraft(ChannelKey channelKey);

    void updateDraft(ChannelKey channelKey, UpdateDraftRequest updateDraftRequest);

    /**
     * The default reports success with true even though nothing is stored; the same holds for
     * updateMuteUntil below.
     */
    default boolean updateNickInfo(ServiceId recipientId, String nickGiven, String nickFamily, String nickNote) { return true; }

    default boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) { return true; }

    default void updateGroupTitleAndDescription(String newTitle, String newDescription, byte[] newAvatar, GroupRecord grouprec) {}

    default void updateMyProfile(String newName, String newAbout, boolean useAvatar, Optional<Path> chosenImage) { }

    default void submitCaptchaAndResend(String captcha) { }

    /**
     * Group sends declare the signal-protocol and zkgroup checked exceptions, while one-to-one
     * sendMessage declares only IOException.
     */
    long sendGroupMessage(RecipientKey recipientKey, Message message, List<Attachment> attachments) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    long sendMessage(RecipientKey recipientKey, Message message, long timestamp, List<Attachment> attachments) throws IOException;

    default void sendTypingMessage(RecipientKey recipientKey, boolean isTyping) throws IOException { }

    /**
     * The default returns -1 and sends nothing.
     */
    default long sendReaction(String reaction, MessageKey messageKey, boolean remove) throws IOException { return -1; }

    @Deprecated(forRemoval = true)
    void sendReaction(RecipientKey recipientKey, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException;

    @Deprecated(forRemoval = true)
    long sendGroupReaction(GroupRecord grouprec, RecipientKey authorKey, String emoji, MessageKey messageKey, boolean remove) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * This method returns a MessageRecord, while the other send methods return a long.
     */
    MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int expireTimer);

    long sendStickerMessage(RecipientKey recipientKey, SendStickerRequest req) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    default void sendStory(Story story) { }

    DistributionListDbRecord createDistributionList(String s, Set<RecipientKey> recipientKeys);

    default void updateCanvas(CanvasDbRecord canvas) { }

    default List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) { return List.of(); }

    Username reserveUsername(String nick);

    boolean confirmReservation(Username reservedUsername);

    void updateUsernameLink(UsernameLink createdUsername);

    void exportCloudBackup(BackupStatus status);

    void exportFileBackup(BackupStatus status, Path p);

    List<CallRecord> getAllCalls();

    void sendCallHangupMessage(Call c);

    void enableVideoCall(Call c, boolean val);

    Call startOutgoingCall(RecipientKey recipientKey, boolean video);

    void acceptCall();

    void hangupCall(Call c);

    void ignoreCall();

    /**
     * The handler is a Supplier, so its Boolean result can be read back by the caller that invokes
     * it.
     */
    void setOnFatalError(Supplier<Boolean> r);

    void setOnRestartRequest(Consumer<String> r);

    void setMessageListener(MessagingClient ml);

    /**
     * Listeners receive a Boolean; the returned boolean reports whether the listener was added.
     */
    boolean addNetworkListener(Consumer<Boolean> r);

    /**
     * The default returns null for both registration steps, so callers must handle a missing
     * response.
     */
    default RegistrationResponse registerAccount(String number, String captcha, String transport) { return null; }

    default RegistrationResponse confirmRegistrationCode(String code) { return null; }

    /**
     * Each cheat method defaults to false, both for the setters' results and for the queries.
     */
    default boolean enableCheats(boolean val) { return false; }

    default boolean hasCheatsEnabled() { return false; }

    default boolean setCheatFor(String cheatKey, boolean val) { return false; }

    default boolean hasCheatFor(String cheatKey) { return false; }

    /**
     * The default ignores the request and isServerProxy reports false.
     */
    default void setEnableServerProxy(boolean val) { }

    default boolean isEnabledServerProxy() { return false; }
}
