/*
 * Receives story messages, downloads any file and stores each story as a message row with a story
 * type, its file attached to that row. It then hands a Story built from the stored row to the
 * message listener when one is set. getStories and removeExpired read the same story rows and
 * split them by sent time plus STORY_LIFETIME_MS. toStory rebuilds a Story from a row, adding the
 * author, the group if any, and either the text or the first attachment.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.model.Story;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.messages.SignalServiceTextAttachment;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

/**
 * Stories are stored as message rows of a story type: the text (or the caption) in the body and
 * the file as the row's attachment. They live 24 hours after they were sent.
 */
public class StoryService {

    private static final Logger LOG = Logger.getLogger(StoryService.class.getName());

    /**
     * 24 h = 86,400,000 ms, counted from the row's sent time.
     */
    static final long STORY_LIFETIME_MS = 24 * 60 * 60 * 1000L;

    private final EquationManager manager;
    /**
     * Story rows go through messageData; recipient, group and attachment lookups go through
     * bean().
     */
    private final MessageData messageData;

    public StoryService(EquationManager manager, MessageData messageData) {
        this.manager = manager;
        this.messageData = messageData;
    }

    private SqliteStorageBean bean() {
        // Fetched from the manager on every call rather than kept in a field.
        return manager.getSqliteStorageBean();
    }

    /** Stores a story from sender (in its group's conversation when it has one) and reports it. */
    public void processIncomingStory(SignalServiceProtos.Envelope envelope, UserDbRecord sender, SignalServiceProtos.StoryMessage message) {
        RecipientRecord thread = null;
        if (message.hasGroup()) {
            // The first story from an unknown group creates that group's recipient.
            thread = manager.getGroupRecipient(message.getGroup()).orElseGet(() -> manager.createGroupRecipient(message.getGroup()));
        }
        // A story without a group is filed under the sender's own recipient key.
        RecipientKey threadKey = thread != null ? thread.key() : sender.recipientKey();
        Path file = null;
        if (message.hasFileAttachment()) {
            SignalServiceAttachmentPointer pointer = new SignalServiceAttachmentPointer(message.getFileAttachment());
            // The file is named by its CDN key inside the stories directory.
            file = manager.SIGNAL_FX_ATTACHMENT_DIR.resolve("stories").resolve(pointer.getCdnKey());
            // A failed download drops the story entirely: no row is stored and the listener is not
            // called.
            if (!manager.getSignalBridge().downloadAndStoreAttachmentMedia(pointer, file)) {
                return;
            }
        }
        // The envelope timestamp becomes the sent time, so the 24 h lifetime counts from there.
        MessageKey key = storeStory(envelope.getTimestamp(), sender.key(), threadKey, message, file);
        LOG.info("Stored story " + key + " from " + sender.aci());
        if (manager.messageListener != null) {
            // The listener receives the row as read back, not the incoming message.
            manager.messageListener.gotStory(toStory(messageData.findByKey(key)));
        }
    }

    /** Stores a story sent at timestamp by author in the conversation thread; file is its downloaded or sent file, or null. */
    public MessageKey storeStory(long timestamp, UserKey author, RecipientKey thread, SignalServiceProtos.StoryMessage message, Path file) {
        boolean text = message.hasTextAttachment();
        boolean replies = message.getAllowsReplies();
        InsertMessageRequest request = new InsertMessageRequest();
        request.setTimestamp(timestamp);
        request.setSenderKey(author);
        request.setReceiverKey(thread);
        // Two flags give four types; for example, a text story allowing replies becomes
        // TEXT_STORY_WITH_REPLIES.
        request.setStoryType(text ? (replies ? StoryType.TEXT_STORY_WITH_REPLIES : StoryType.TEXT_STORY_WITHOUT_REPLIES)
                : (replies ? StoryType.STORY_WITH_REPLIES : StoryType.STORY_WITHOUT_REPLIES));
        // For a text story this is the protobuf default instance, whose hasCaption is false, so
        // the body line below still works.
        SignalServiceProtos.AttachmentPointer pointer = message.getFileAttachment();
        // The body is the story text, else the file caption, else null.
        request.setBody(text ? message.getTextAttachment().getText() : pointer.hasCaption() ? pointer.getCaption() : null);
        MessageKey key = messageData.insertMessage(request);
        // The attachment is stored after the insert because it needs the new message key.
        if (file != null) {
            manager.getSignalBridge().storeAttachment(key, new SignalServiceAttachmentPointer(pointer), file);
        }
        return key;
    }

    /** The stories that have not expired, oldest first. */
    public List<Story> getStories() {
        long now = System.currentTimeMillis();
        // Example: a story sent at 1,000 stays listed while now is below 86,401,000.
        return messageData.getStories().stream().filter(m -> m.dateSent() + STORY_LIFETIME_MS > now).map(this::toStory).toList();
    }

    /** Deletes the stories that expired before now. */
    void removeExpired(long now) {
        // A story whose sent time plus lifetime equals now is deleted here and also left out by
        // getStories, so the two filters split at the same instant.
        messageData.getStories().stream().filter(m -> m.dateSent() + STORY_LIFETIME_MS <= now)
                .forEach(m -> messageData.deleteByKey(m.key()));
    }

    private Story toStory(MessageDbRecord row) {
        Story story = new Story();
        story.setTimestamp(row.dateSent());
        story.setExpiration(row.dateSent() + STORY_LIFETIME_MS);
        story.setAuthor(manager.getUserService().getUserByUserKey(row.senderKey()));
        // Only a group receiver gets a group identifier; otherwise the story is the sender's own.
        if (bean().getRecipientData().findByKey(row.receiverKey()).isGroup()) {
            story.setGroupIdentifier(bean().getGroupData().getGroupByRecipientKey(row.receiverKey()).getGroupIdentifier());
        }
        if (row.storyType() == StoryType.TEXT_STORY_WITH_REPLIES || row.storyType() == StoryType.TEXT_STORY_WITHOUT_REPLIES) {
            // A null body becomes empty text, since the text attachment is built with setText.
            story.setTextStory(new Story.TextStory(new SignalServiceTextAttachment(SignalServiceProtos.TextAttachment.newBuilder()
                    .setText(row.body() == null ? "" : row.body()).build())));
        } else {
            List<AttachmentRecord> files = bean().getAttachmentData().findByMessageKey(row.key());
            // Only the first attachment is used; a file story with no attachment row ends up with
            // neither text nor file.
            if (!files.isEmpty()) {
                story.setFileStory(new Story.FileStory(Path.of(files.get(0).path()), files.get(0).contentType(), Optional.ofNullable(row.body())));
            }
        }
        return story;
    }
}
