/*
 * Declares what the receive path needs from the manager: decrypting an envelope into a cipher
 * result, handling the content kinds that MessageContentProcessor does not store itself (sync,
 * call, story, reactions, stickers), resolving or creating group recipients from a group context,
 * merging edits and building timer info messages. MessageContentProcessor calls methods of these
 * names on the manager.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;

import java.io.IOException;
import java.util.Optional;

import org.signal.libsignal.protocol.InvalidMessageException;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;

/**
 * What the receive path calls on the manager: decrypting an envelope and handing over the parts of
 * its content that the manager processes itself.
 */
public interface IncomingSignalAPI {

    SignalServiceCipherResult mydecrypt(SignalServiceEnvelope envelope) throws Exception;

    void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage syncMessage,
            UserDbRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException;

    void processCallMessage(SignalServiceProtos.Content content, UserDbRecord sender, int senderDeviceId, long timestamp);

    void processStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender, SignalServiceProtos.StoryMessage storyMessage);

    void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderKey, long timestamp);

    Optional<Attachment> processSticker(SignalServiceProtos.DataMessage.Sticker sticker, Message message) throws InvalidMessageStructureException;

    Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 groupContext);

    RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 groupContext);

    /**
     * MessageContentProcessor passes 0 as originalTimestamp for a plain data message and the
     * edit's target time for an edit, before the request is inserted.
     */
    void handleEditedMessage(long originalTimestamp, RecipientKey recipientKey, InsertMessageRequest request);

    /**
     * MessageContentProcessor passes a null aci when the timer change came from ourselves.
     */
    InfoMessage createTimerInfoMessage(int timer, ServiceId.ACI aci);

    /**
     * Takes the proto style's number rather than the enum, as bodyRanges passes it.
     */
    BodyRange.Style getStyleFromProto(int protoStyle);

    void fatalError(String authError);
}
