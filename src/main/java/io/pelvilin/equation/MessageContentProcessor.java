/*
 * Routes each part of a decrypted content to its handler; one content can carry several parts, and
 * each present part is handled in turn. The sender comes from the metadata's source service id,
 * resolved to a stored user and recipient. Data messages and edits share processDataMessage, which
 * picks the conversation and updates a changed profile key. It then applies a reaction, remote
 * delete, canvas or timer update, or inserts a message and stores its quote, attachments and
 * sticker under the new key before telling the listener. Sync, call, story, reaction and sticker
 * handling, group lookup and edit merging go to the manager; receipts and typing are handled here.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;

/**
 * Dispatches decrypted content: data and edit messages are stored here, sync, call and story
 * messages go to the manager, receipts and typing to the store and the listener.
 */
public class MessageContentProcessor {

    private static final Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());

    private final EquationManager manager;
    private final SignalBridge bridge;

    public MessageContentProcessor(EquationManager manager, SignalBridge bridge) {
        this.manager = manager;
        this.bridge = bridge;
    }

    private SqliteStorageBean bean() {
        return manager.getSqliteStorageBean();
    }

    private MessagingClient listener() {
        return manager.messageListener;
    }

    /**
     * Parts are checked independently, not as alternatives; an exception thrown in an earlier
     * branch skips the later ones.
     */
    public void process(SignalServiceProtos.Envelope envelope, SignalServiceCipherResult result) throws IOException, InvalidMessageException {
        SignalServiceProtos.Content content = result.getContent();
        UserDbRecord sender = bean().getUserData().getUserForServiceId(result.getMetadata().getSourceServiceId());
        // The sender's recipient is the thread for typing without a group id and is handed on with
        // sync messages.
        RecipientRecord senderRecipient = bean().getRecipientData().findByKey(sender.recipientKey());
        if (content.hasSyncMessage()) {
            // A sync message is accepted only from our own ACI; from any other sender it is logged
            // and dropped.
            if (isSelf(sender)) {
                manager.processSyncMessage(envelope, content.getSyncMessage(), sender, senderRecipient);
            } else {
                LOG.warning("Ignore a sync message from " + sender.aci());
            }
        }
        if (content.hasDataMessage()) {
            processDataMessage(envelope, content.getDataMessage(), sender, null, 0);
        }
        if (content.hasEditMessage()) {
            SignalServiceProtos.EditMessage edit = content.getEditMessage();
            // An edit takes the same path as a data message, with the target time marking it as an
            // edit; a plain data message passes 0.
            processDataMessage(envelope, edit.getDataMessage(), sender, null, edit.getTargetSentTimestamp());
        }
        if (content.hasCallMessage()) {
            manager.processCallMessage(content, sender, result.getMetadata().getSourceDeviceId(), envelope.getTimestamp());
        }
        if (content.hasStoryMessage()) {
            manager.processStoryMessage(envelope, sender, content.getStoryMessage());
        }
        if (content.hasReceiptMessage()) {
            processReceipt(content.getReceiptMessage(), sender, envelope.getTimestamp());
        }
        if (content.hasTypingMessage()) {
            SignalServiceProtos.TypingMessage typing = content.getTypingMessage();
            // A group id points the typing indicator at the group's recipient; otherwise it
            // belongs to the conversation with the sender.
            RecipientRecord thread = typing.hasGroupId()
                    ? manager.getGroupByGroupIdentifier(typing.getGroupId().toByteArray()).recipient() : senderRecipient;
            listener().gotTypingUpdate(thread.key(), manager.getUserService().getUserRecordFromDb(sender),
                    typing.getAction() == SignalServiceProtos.TypingMessage.Action.STARTED);
        }
    }

    private boolean isSelf(UserDbRecord user) {
        // False for a user without an ACI, so such a sender is never treated as us.
        return user.aci() != null && user.aci().equals(bean().account().getAci());
    }

    /** Each receipt is stored for our own message sent at that time; the listener gets the updated message. */
    private void processReceipt(SignalServiceProtos.ReceiptMessage receipt, UserDbRecord sender, long timestamp) {
        // Any receipt type other than READ or VIEWED, including DELIVERED, is stored as delivered.
        int type = switch (receipt.getType()) {
            case READ -> ReceiptDbRecord.READ;
            case VIEWED -> ReceiptDbRecord.VIEWED;
            default -> ReceiptDbRecord.DELIVERED;
        };
        UserDbRecord self = bean().getUserCache().getSelf();
        for (long sent : receipt.getTimestampList()) {
            // Receipts name our own messages by their sent time, so the lookup uses our recipient
            // key and that timestamp; timestamps without a match are skipped.
            MessageDbRecord message = bean().getMessageData().getByFromRecipientKeyAndDateSent(self.recipientKey(), sent);
            if (message != null) {
                bean().getReceiptData().addReceipt(message.key(), sender.recipientKey(), type, timestamp);
                // The message is read again after the receipt is added so the listener sees the
                // new receipt state.
                listener().gotUpdatedMessageRecord(manager.getMessageRecordFromDb(bean().getMessageData().findByKey(message.key())));
            }
        }
    }

    /**
     * Stores a data message (an edit of the message sent at targetSentTimestamp when that is
     * positive) in its conversation: the destination, else the group of its context, else the
     * sender. Reactions, remote deletes and timer updates change the store instead.
     */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, DataMessage message, UserDbRecord sender,
            RecipientRecord destination, long targetSentTimestamp) {
        try {
            // The message's own timestamp wins over the envelope's, so the stored message keeps
            // the sender's send time.
            long timestamp = message.hasTimestamp() ? message.getTimestamp() : envelope.getTimestamp();
            RecipientRecord thread = destination != null ? destination : conversation(message, sender);
            // process() always passes a null destination, so there the thread comes from
            // conversation().
            if (thread == null) {
                LOG.severe("No conversation for message " + timestamp + " from " + sender.aci());
                return;
            }
            // Only a profile key that differs from the stored one and does not come from us is
            // saved; the profile fetch then runs asynchronously and is not awaited.
            if (message.hasProfileKey() && !isSelf(sender) && !Arrays.equals(sender.profileKey(), message.getProfileKey().toByteArray())) {
                byte[] profileKey = message.getProfileKey().toByteArray();
                bean().getUserData().setProfileKey(sender.key(), new ProfileKey(profileKey));
                manager.profileManager.retrieveAndStoreProfile(sender.aci(), profileKey, sender.recipientKey());
            }
            if (message.hasReaction()) {
                // Reactions, deletes and canvases return before any message row is created.
                manager.processIncomingReaction(message.getReaction(), sender.recipientKey(), timestamp);
                return;
            }
            if (message.hasDelete()) {
                // A delete only finds a message the same sender sent at the target time, so it
                // cannot remove another sender's message.
                MessageDbRecord target = bean().getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(),
                        message.getDelete().getTargetSentTimestamp());
                if (target != null) {
                    bean().getMessageData().remoteDelete(target.key());
                    // The flag is true here, where MessageCollector passes false for an expired
                    // message.
                    listener().gotMessageRemoved(target.receiverKey(), target.key(), true);
                }
                return;
            }
            if (message.hasCanvas()) {
                storeCanvas(message.getCanvas(), thread, sender);
                return;
            }
            InsertMessageRequest request = new InsertMessageRequest();
            request.setTimestamp(timestamp);
            request.setDateReceived(System.currentTimeMillis());
            request.setSenderKey(sender.key());
            request.setReceiverKey(thread.key());
            // Our own messages are stored as read; everyone else's start unread.
            request.setRead(isSelf(sender));
            // A timer update is stored as an info message instead of a body; the recipient's
            // timer, and its version when present, are set first.
            if ((message.getFlags() & DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) != 0) {
                int timer = message.getExpireTimer();
                bean().getRecipientData().setExpireMessages(thread.key(), timer);
                if (message.hasExpireTimerVersion()) {
                    bean().getRecipientData().setExpireTimerVersion(thread.key(), message.getExpireTimerVersion());
                }
                request.setInfoMessage(manager.createTimerInfoMessage(timer, isSelf(sender) ? null : sender.aci()));
                listener().gotRecipientExpirationUpdate(thread.key(), timer);
            } else if (!message.hasBody() && message.getAttachmentsCount() == 0 && !message.hasSticker()) {
                LOG.info("Nothing to store in message " + timestamp + " from " + sender.aci());
                return;
            } else {
                request.setBody(message.hasBody() ? message.getBody() : null);
                request.setBodyRanges(bodyRanges(message.getBodyRangesList()));
                request.setExpiresIn(message.getExpireTimer());
                request.setViewOnce(message.getIsViewOnce());
                request.setFlags(message.getFlags());
                // The edit's target time and sender go to the manager with the request before it
                // is inserted.
                manager.handleEditedMessage(targetSentTimestamp, sender.recipientKey(), request);
            }
            // The quote, attachments and sticker need the new key, so they are stored after the
            // insert.
            MessageKey key = bean().getMessageData().insertMessage(request);
            if (message.hasQuote()) {
                storeQuote(key, message.getQuote());
            }
            for (SignalServiceProtos.AttachmentPointer pointer : message.getAttachmentsList()) {
                storeAttachment(key, new SignalServiceAttachmentPointer(pointer));
            }
            if (message.hasSticker()) {
                // processSticker gets no message; when it yields an attachment, its file is stored
                // with a pointer built from the sticker's data.
                manager.processSticker(message.getSticker(), null).ifPresent(sticker -> bridge.storeAttachment(key,
                        new SignalServiceAttachmentPointer(message.getSticker().getData()), sticker.file()));
            }
            // The record is read back from the store, so the listener gets it after the quote,
            // attachments and sticker were added.
            listener().gotMessageRecord(manager.getMessageRecordFromDb(bean().getMessageData().findByKey(key)));
            ChannelKey channel = bean().getChannelData().findByRecipientKey(thread.key());
            // Unread messages are rechecked only for conversations that have a channel and only
            // for messages from others.
            if (channel != null && !isSelf(sender)) {
                manager.checkUnreadMessagesForChannel(channel);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not process data message from " + sender.aci(), ex);
        }
    }

    /**
     * The group of the message's context, else the sender. A group that is new here or that
     * changed is fetched from the group server, stored and reported.
     */
    private RecipientRecord conversation(DataMessage message, UserDbRecord sender) {
        // Without a group context the conversation is the sender's own recipient.
        if (!message.hasGroupV2()) {
            return bean().getRecipientData().findByKey(sender.recipientKey());
        }
        SignalServiceProtos.GroupContextV2 context = message.getGroupV2();
        Optional<RecipientRecord> known = manager.getGroupRecipient(context);
        // A known group with no change attached is used as is; a new group or a change goes
        // through createGroupRecipient.
        if (known.isPresent() && !context.hasGroupChange()) {
            return known.get();
        }
        RecipientRecord group = manager.createGroupRecipient(context);
        // When createGroupRecipient returns null nothing is reported, and processDataMessage logs
        // and drops the message.
        if (group != null) {
            listener().updateGroupRecord(bean().getGroupData().getGroupByRecipientKey(group.key()));
        }
        return group;
    }

    private List<BodyRange> bodyRanges(List<SignalServiceProtos.BodyRange> ranges) {
        // A missing style maps to NONE and a missing mention to null; start and length are copied
        // as received.
        return ranges.stream().map(r -> new BodyRange(r.getStart(), r.getLength(),
                r.hasStyle() ? manager.getStyleFromProto(r.getStyle().getNumber()) : BodyRange.Style.NONE,
                r.hasMentionAci() ? r.getMentionAci() : null)).toList();
    }

    private void storeQuote(MessageKey key, DataMessage.Quote quote) {
        // An unparsable author or an unknown user leaves the quoted key null, but the quote text
        // and ranges are still stored.
        UserDbRecord author = bean().getUserData().getUserForServiceId(ServiceId.parseOrNull(quote.getAuthorAci()));
        MessageDbRecord quoted = author == null ? null
                : bean().getMessageData().getByFromRecipientKeyAndDateSent(author.recipientKey(), quote.getId());
        bean().getQuoteData().addQuote(new QuoteRecord(new QuoteKey(), key, quoted == null ? null : quoted.key(),
                quote.getText(), bodyRanges(quote.getBodyRangesList()), QuoteRecord.Type.NORMAL));
    }

    /** Downloads the file into the attachment directory (named after its CDN key) and stores its row. */
    private void storeAttachment(MessageKey key, SignalServiceAttachmentPointer pointer) {
        // The file is named after the CDN key, and its row is stored only when the download into
        // that path succeeds.
        Path dest = manager.SIGNAL_FX_ATTACHMENT_DIR.resolve(pointer.getCdnKey());
        if (bridge.downloadAndStoreAttachmentMedia(pointer, dest)) {
            bridge.storeAttachment(key, pointer, dest);
        }
    }

    /** Keeps a canvas version from another member: a new identifier creates it, a newer version updates it. */
    private void storeCanvas(SignalServiceProtos.Canvas canvas, RecipientRecord thread, UserDbRecord sender) {
        ChannelKey channel = bean().getChannelData().findByRecipientKey(thread.key());
        // Canvases are matched by identifier within the channel of the thread.
        var stored = bean().getCanvasData().getByChannel(channel).stream()
                .filter(c -> c.identifier().equals(canvas.getIdentifier())).findFirst();
        List<BodyRange> ranges = bodyRanges(canvas.getBodyRangesList());
        // Only a strictly higher version replaces the stored one: with version 3 stored, an
        // incoming 3 returns without reporting, while an incoming 4 updates.
        if (stored.isEmpty()) {
            bean().getCanvasData().createCanvas(new io.pelvilin.clientdata.canvas.CreateCanvasRequest(channel,
                    canvas.getIdentifier(), sender.recipientKey(), canvas.getBody(), ranges, (int) canvas.getVersion()));
        } else if (stored.get().version() < canvas.getVersion()) {
            bean().getCanvasData().updateCanvas(new io.pelvilin.clientdata.canvas.UpdateCanvasRequest(stored.get().key(),
                    sender.recipientKey(), canvas.getBody(), ranges, (int) canvas.getVersion()));
        } else {
            return;
        }
        // Read back after the write so the listener gets the canvas as stored, with its key.
        bean().getCanvasData().getByChannel(channel).stream().filter(c -> c.identifier().equals(canvas.getIdentifier()))
                .findFirst().ifPresent(listener()::gotCanvasUpdate);
    }
}
