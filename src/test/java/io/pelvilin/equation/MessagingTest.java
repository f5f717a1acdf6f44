package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.snl.StandInServer;
import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.provision.ProvisioningClient;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.protocol.NoSessionException;
import org.whispersystems.signalservice.api.messages.SignalServiceDataMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEditMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

@TestMethodOrder(MethodOrderer.MethodName.class)
class MessagingTest {

    static final StandInServer SERVER = StandInServer.get();
    static final Recorder ra = new Recorder(), rb = new Recorder(), rc = new Recorder();
    static EquationManager a, b, c;
    static RecipientKey bInA, aInB;
    static String aAci, bAci;

    @BeforeAll
    static void setUp() throws Exception {
        a = registered(ra);
        b = registered(rb);
        c = registered(rc);
        bInA = contact(a, b);
        aInB = contact(b, a);
        aAci = a.getSqliteStorageBean().account().getAci().toString();
        bAci = b.getSqliteStorageBean().account().getAci().toString();
    }

    /**
     * Sends body from a to b with the given attachments and returns b's record once b reports a
     * message with the same body, so the send is known to have arrived.
     */
    private static MessageRecord send(String body, Attachment... att) throws Exception {
        a.sendMessage(bInA, new Message(body), System.currentTimeMillis(), List.of(att));
        return rb.await("gotMessageRecord", (MessageRecord m) -> body.equals(m.body()));
    }

    /**
     * Returns the first stored message in the conversation with exactly that body, or null when
     * there is none.
     */
    private static MessageRecord stored(EquationManager m, RecipientKey r, String body) {
        return m.getMessagesForRecipientKey(r).stream().filter(x -> body.equals(x.body())).findFirst().orElse(null);
    }

    /**
     * Parses each envelope the server received for aci as Content; a parse error is rethrown
     * unchecked because a stream lambda cannot throw checked exceptions.
     */
    private static List<Content> sent(String aci) throws Exception {
        return SERVER.sentTo(aci).stream().map(e -> {
            try { return Content.parseFrom(e.getContent()); } catch (Exception x) { throw new RuntimeException(x); }
        }).toList();
    }

    private static void deliver(String dest, Content.Builder content) {
        deliver(aAci, dest, content);
    }

    /**
     * Always queues on b's ACI, device 1, whatever dest says; a destination other than b lets a
     * test check that b drops envelopes not addressed to it.
     */
    private static void deliver(String source, String dest, Content.Builder content) {
        SERVER.enqueue(bAci, 1, Envelope.newBuilder().setType(Envelope.Type.CIPHERTEXT).setSourceServiceId(source).setSourceDevice(1)
                .setDestinationServiceId(dest).setTimestamp(System.currentTimeMillis()).setContent(content.build().toByteString()).build());
    }

    @Test // sendMessage, typing, timer and group messages reach the other side
    void send() throws Exception {
        // The attachment is counted on both sides: on a's stored copy and on b's received record.
        MessageRecord got = send("hello", new Attachment(file("att"), "text/plain"));
        assertEquals(1, a.getAttachmentsByMessageKey(stored(a, bInA, "hello").key()).size());
        assertEquals(1, b.getAttachmentsByMessageKey(got.key()).size());
        a.sendTypingMessage(bInA, true);
        // In gotTypingUpdate the first argument is the sender's key and the third must be true for
        // a started typing action.
        rb.call("gotTypingUpdate", x -> x[0].equals(aInB) && (Boolean) x[2]);
        MessageRecord info = a.sendExpireTimerMessage(bInA, 60);
        assertEquals(InfoMessage.Type.INFO_TIMER_ME, info.infoMessage().type());
        rb.call("gotRecipientExpirationUpdate", x -> x[0].equals(aInB) && (int) x[1] == 60);
        // Timer 0 turns disappearing messages off, which gives the DISABLED info type instead.
        assertEquals(InfoMessage.Type.INFO_TIMER_DISABLED_ME, a.sendExpireTimerMessage(bInA, 0).infoMessage().type());
        rb.call("gotRecipientExpirationUpdate", x -> (int) x[1] == 0);
        var users = a.getSqliteStorageBean().getUserData();
        a.createGroup("G", Set.of(users.findByRecipientKey(bInA), users.findByRecipientKey(contact(a, c))));
        rc.await("updateGroupRecord");
        a.sendGroupMessage(a.getAllGroups().get(0).recipient().key(), new Message("to all"), List.of());
        rc.await("gotMessageRecord", (MessageRecord m) -> "to all".equals(m.body()));
        // Each group member must have received an envelope whose data message body is to all.
        for (EquationManager m : List.of(b, c)) {
            assertTrue(sent(m.getSqliteStorageBean().account().getAci().toString()).stream().anyMatch(x -> x.getDataMessage().getBody().equals("to all")));
        }
    }

    @Test // history by recipient, page and edit chain; read receipts and view-once
    void history() throws Exception {
        MessageRecord h1 = send("h1"), h2 = send("h2");
        // Page before h2.dateSent() + 1 with size 1: h1 and h2 are both older than that bound, yet
        // the single row returned is h2, so pages run newest first.
        List<MessageRecord> page = b.getMessagesForRecipientKey(aInB, h2.dateSent() + 1, 1);
        assertEquals(List.of("h2"), page.stream().map(MessageRecord::body).toList());
        assertTrue(b.getMessagesForRecipientKey(aInB).stream().map(MessageRecord::key).toList().containsAll(List.of(h1.key(), h2.key())));
        // The edit message targets the original by its sent time, h2.dateSent().
        a.sendSignalMessage(b.getSqliteStorageBean().account().getAci(), new SignalServiceEditMessage(h2.dateSent(),
                SignalServiceDataMessage.newBuilder().withBody("h2 edited").build()));
        MessageRecord edit = rb.await("gotMessageRecord", (MessageRecord m) -> "h2 edited".equals(m.body()));
        // The history of an edit lists the edited text first and then the original; an unknown key
        // gives an empty list.
        assertEquals(List.of("h2 edited", "h2"), b.getMessageHistory(edit.key()).stream().map(MessageRecord::body).toList());
        assertEquals(List.of(), b.getMessageHistory(new MessageKey(-1)));
        b.clientViewedOnce(h1.key());
        // Viewing a view-once message marks it read.
        assertTrue(rb.<MessageRecord>await("gotUpdatedMessageRecord", m -> m.key().equals(h1.key())).read());
        long now = System.currentTimeMillis();
        b.clientRead(b.getChannelByRecipientKey(aInB).key(), now);
        // gotReadUpdate gives the channel's recipient, the read time passed in, and 0 unread
        // messages left.
        rb.call("gotReadUpdate", x -> x[0].equals(aInB) && (long) x[1] == now && (int) x[2] == 0);
        MessageRecord mine = stored(a, bInA, "h1");
        // b's read receipt reaches a, whose stored h1 is updated with receiptType 2 and gets a
        // receipt row naming b.
        assertEquals(2, ra.<MessageRecord>await("gotUpdatedMessageRecord", m -> m.key().equals(mine.key())).receiptType());
        assertEquals(bInA, a.getReceiptsByMessageKey(mine.key()).get(0).recipientKey());
    }

    @Test // delete for me syncs to own devices, for everyone reaches the other side (a failed send keeps it), conversation delete
    void delete() throws Exception {
        // link() gives a a second device first, so the delete-for-me sync below is sent to a's own
        // ACI.
        link();
        send("d1");
        MessageRecord d2 = send("d2");
        MessageKey k1 = stored(a, bInA, "d1").key();
        // Passing false deletes only on a: the message is gone locally, and a sync with
        // deleteForMe is sent to a's own devices.
        a.deleteMessage(k1, false);
        assertNull(stored(a, bInA, "d1"));
        assertTrue(sent(aAci).stream().anyMatch(x -> x.getSyncMessage().hasDeleteForMe()));
        a.deleteMessage(stored(a, bInA, "d2").key(), true);
        // In gotMessageRemoved the second argument is b's key of d2 and the third is true.
        rb.call("gotMessageRemoved", x -> x[1].equals(d2.key()) && (Boolean) x[2]);
        // Deleting the whole conversation empties it, asks for a recipient update and syncs a
        // conversation delete.
        a.deleteMessagesByRecipientKey(bInA, System.currentTimeMillis());
        assertEquals(List.of(), a.getMessagesForRecipientKey(bInA));
        ra.await("recipientUpdateNeeded", bInA::equals);
        assertTrue(sent(aAci).stream().anyMatch(x -> x.getSyncMessage().getDeleteForMe().getConversationDeletesCount() > 0));
        EquationManager m = registered(new Recorder());
        RecipientKey bInM = contact(m, b);
        m.sendMessage(bInM, new Message("kept"), System.currentTimeMillis(), List.of());
        // A wrong service password makes the delete-for-everyone send fail, and the message then
        // stays stored.
        m.getSqliteStorageBean().account().setServicePassword("wrong");
        m.deleteMessage(stored(m, bInM, "kept").key(), true);
        assertNotNull(stored(m, bInM, "kept"));
    }

    /**
     * Links a second device to a's account, reading the provisioning uuid from after uuid= up to
     * the first &, and waits on the provision message with no timeout.
     */
    private static void link() throws Exception {
        var acc = a.getSqliteStorageBean().account();
        EquationManager a2 = newManager(new Recorder());
        CompletableFuture<ProvisionMessage> pm = new CompletableFuture<>();
        a2.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String url) {
                SERVER.sendProvisionMessage(url.substring(url.indexOf("uuid=") + 5, url.indexOf('&')), ProvisionMessage.newBuilder()
                        .setAci(aAci).setPni(acc.getPni().toString()).setNumber(acc.getE164())
                        .setAciIdentityKeyPublic(ByteString.copyFrom(acc.getAciIdentityPublicKey())).setAciIdentityKeyPrivate(ByteString.copyFrom(acc.getAciIdentityPrivateKey()))
                        .setPniIdentityKeyPublic(ByteString.copyFrom(acc.getPniIdentityPublicKey())).setPniIdentityKeyPrivate(ByteString.copyFrom(acc.getPniIdentityPrivateKey()))
                        .setProfileKey(ByteString.copyFrom(acc.getProfileKey())).setProvisioningCode(SERVER.newDeviceCode(aAci)).build());
            }
            public void gotProvisionMessage(ProvisionMessage m) { pm.complete(m); }
        });
        a2.createAccount(pm.get(), "a2", new DeviceLinkOptions(false, false, false, null), s -> { });
    }

    @Test // search all conversations or one
    void search() throws Exception {
        send("zebra one");
        a.sendMessage(contact(a, c), new Message("zebra two"), System.currentTimeMillis(), List.of());
        // searchMessages spans every conversation, while searchMessagesByRecipientKey looks only
        // in bInA's conversation.
        assertEquals(Set.of("zebra one", "zebra two"), Set.copyOf(a.searchMessages("zebra").stream().map(s -> s.body()).toList()));
        assertEquals(List.of("zebra one"), a.searchMessagesByRecipientKey("zebra", bInA).stream().map(s -> s.body()).toList());
        // zebra_ must match nothing, although zebra one begins with zebra and a space, so the
        // underscore is taken literally and not as a one-character wildcard.
        assertEquals(List.of(), a.searchMessages("zebra_"));
    }

    @Test // reactions stored, notified and sent; quote with its author's name
    void reactionsAndQuotes() throws Exception {
        MessageRecord m = send("react to me");
        MessageKey mine = stored(a, bInA, "react to me").key();
        b.sendReaction("👍", m.key(), false);
        assertEquals("👍", rb.<ReactionRecord>await("gotReaction", r -> r.messageKey().equals(m.key())).emoji());
        // a's copy of the reaction names the conversation bInA as its thread.
        assertEquals(bInA, ra.<ReactionRecord>await("gotReaction", r -> r.messageKey().equals(mine)).thread());
        // storeReactionRecord stores only on b, so a keeps just the thumbs-up that was sent.
        b.storeReactionRecord(new CreateReactionRequest(m.key(), aInB, "❤", 1));
        assertEquals(Set.of("👍", "❤"), Set.copyOf(b.getReactionsByMessageKey(m.key()).stream().map(ReactionRecord::emoji).toList()));
        assertEquals(List.of("👍"), a.getReactionsByMessageKey(mine).stream().map(ReactionRecord::emoji).toList());
        // The reply quotes m by b's key; a resolves the quote to its own copy of the message and
        // names a's phone number as author.
        b.sendMessage(aInB, new Message("reply", List.of(), m.key(), 0, false), System.currentTimeMillis(), List.of());
        MessageRecord reply = ra.await("gotMessageRecord", (MessageRecord r) -> "reply".equals(r.body()));
        FullQuoteRecord q = a.getQuoteByMessageKey(reply.key());
        assertEquals(mine, q.quotedMessageKey());
        assertEquals(a.getSqliteStorageBean().account().getE164(), q.authorName());
        // A message that quotes nothing has no quote record.
        assertNull(a.getQuoteByMessageKey(mine));
    }

    @Test // attachment rows and bytes of a sticker, sticker packs; an unknown key, and a file that is gone
    void attachmentsAndStickers() throws Exception {
        Path img = file("webp bytes");
        // The pack id bytes 10 and 11 come back on b as the hex string 0a0b, with sticker 3 as
        // that pack's only sticker.
        a.sendStickerMessage(bInA, new SendStickerRequest(new byte[]{10, 11}, new byte[]{1}, 3, "x", img, "image/webp"));
        // The sticker arrives as a record with neither body nor info message.
        MessageRecord st = rb.await("gotMessageRecord", (MessageRecord m) -> m.body() == null && m.infoMessage() == null);
        var att = b.getAttachmentsByMessageKey(st.key()).get(0);
        // The attachment stream read on b gives back the exact bytes of the sent file.
        assertArrayEquals(Files.readAllBytes(img), b.getAttachmentInputStream(att.key()).get(9, TimeUnit.SECONDS).readAllBytes());
        b.updateAttachtmentEncryptedSize(att.key(), 99);
        assertEquals(99, b.getAttachmentsByMessageKey(st.key()).get(0).encryptedSize());
        var pack = b.getStickerPacks().entrySet().stream().filter(e -> e.getKey().packId().equals("0a0b")).findFirst().orElseThrow();
        assertEquals(List.of(3), pack.getValue().stream().map(StickerRecord::stickerId).toList());
        // An unknown attachment key fails the returned future with an IOException as cause,
        // instead of throwing at the call.
        assertInstanceOf(IOException.class, assertThrows(ExecutionException.class,
                () -> b.getAttachmentInputStream(new AttachmentKey(-1)).get(9, TimeUnit.SECONDS)).getCause());
        Attachment gone = new Attachment(Files.createTempDirectory("gone").resolve("x"), "text/plain");
        // A missing attachment file makes sendMessage throw NoSuchFileException, and no message is
        // stored.
        assertThrows(NoSuchFileException.class, () -> a.sendMessage(bInA, new Message("lost"), System.currentTimeMillis(), List.of(gone)));
        assertNull(stored(a, bInA, "lost"));
    }

    @Test // drafts stored, read back and cleared; listener told
    void drafts() throws Exception {
        ChannelKey ch = a.getChannelByRecipientKey(bInA).key();
        // A stored draft is read back and is also reported through updatedDraft; clearing it
        // removes it and reports clearedDraft.
        a.updateDraft(ch, new UpdateDraftRequest("draft"));
        assertEquals("draft", a.getDraftForChannel(ch).orElseThrow().body());
        assertEquals("draft", ra.<DraftRecord>await("updatedDraft", d -> d.channelKey().equals(ch)).body());
        a.clearDraft(ch);
        assertTrue(a.getDraftForChannel(ch).isEmpty());
        ra.await("clearedDraft", ch::equals);
        // An unknown channel has no draft and gives an empty Optional.
        assertTrue(a.getDraftForChannel(new ChannelKey(-1)).isEmpty());
    }

    @Test // incoming data, typing, receipt and sent-transcript content is stored and reported; a no-session error sends a retry receipt
    void receive() throws Exception {
        // This envelope is queued for b but addressed to a, so b must not store it; the next
        // delivery, addressed to b, is awaited before checking.
        deliver(aAci, Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("not mine")));
        deliver(bAci, Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("incoming")));
        rb.await("gotMessageRecord", (MessageRecord m) -> "incoming".equals(m.body()));
        assertNotNull(stored(b, aInB, "incoming"));
        assertNull(stored(b, aInB, "not mine"));
        deliver(bAci, Content.newBuilder().setTypingMessage(TypingMessage.newBuilder().setAction(TypingMessage.Action.STARTED)));
        rb.call("gotTypingUpdate", x -> x[0].equals(aInB) && (Boolean) x[2]);
        // sendMessage returns the sent timestamp, which the READ receipt from a then names.
        long sentAt = b.sendMessage(aInB, new Message("read me"), System.currentTimeMillis(), List.of());
        deliver(bAci, Content.newBuilder().setReceiptMessage(ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ).addTimestamp(sentAt)));
        assertEquals(2, rb.<MessageRecord>await("gotUpdatedMessageRecord", m -> "read me".equals(m.body())).receiptType());
        // The source is b's own ACI: a sent transcript to a PNI-only recipient, reported as a new
        // message record.
        deliver(bAci, bAci, Content.newBuilder().setSyncMessage(SyncMessage.newBuilder().setSent(SyncMessage.Sent.newBuilder()
                .setDestinationServiceId("PNI:" + UUID.randomUUID()).setMessage(DataMessage.newBuilder().setBody("to a number")))));
        rb.await("gotMessageRecord", (MessageRecord m) -> "to a number".equals(m.body()));
        // A no-session error for a's device 1 makes b send a decryption-error message to a.
        b.handleRetryReceiptMessage(new SignalServiceEnvelope(Envelope.newBuilder().setType(Envelope.Type.UNIDENTIFIED_SENDER).setTimestamp(5)
                .setContent(ByteString.copyFromUtf8("x")).build(), 0), new ProtocolNoSessionException(new NoSessionException("none"), aAci, 1));
        assertTrue(sent(aAci).stream().anyMatch(Content::hasDecryptionErrorMessage));
    }
}
