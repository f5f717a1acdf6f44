package io.pelvilin.equation;

import com.gluonhq.snl.StandInServer;
import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.MessageRecord;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.SyncMessage;

import static org.junit.jupiter.api.Assertions.*;

class RulesTest {

    static final TestSupport.Recorder ra = new TestSupport.Recorder(), rb = new TestSupport.Recorder();
    static EquationManager a, b;
    static String aAci, bAci;

    @BeforeAll
    static void setUp() throws Exception {
        a = TestSupport.registered(ra);
        b = TestSupport.registered(rb);
        aAci = a.getSqliteStorageBean().account().getAci().toString();
        bAci = b.getSqliteStorageBean().account().getAci().toString();
    }

    @AfterAll
    static void tearDown() {
        a.shutdown();
        b.shutdown();
    }

    /**
     * Queues one envelope for a's device 1 from the given source and device, using ts as both the
     * sent and the server timestamp.
     */
    private static void toA(String source, int device, long ts, ByteString content) {
        StandInServer.get().enqueue(aAci, 1, Envelope.newBuilder().setType(Envelope.Type.CIPHERTEXT).setSourceServiceId(source)
                .setSourceDevice(device).setDestinationServiceId(aAci).setTimestamp(ts).setServerTimestamp(ts).setContent(content).build());
    }

    /**
     * Also sets the data message's own timestamp to ts, so later messages can target it by that
     * time.
     */
    private static void data(String source, long ts, DataMessage.Builder m) {
        toA(source, 1, ts, Content.newBuilder().setDataMessage(m.setTimestamp(ts)).build().toByteString());
    }

    /**
     * Use only for messages with a body, since the wait matches on it.
     */
    private static MessageRecord received(String source, long ts, DataMessage.Builder m) throws Exception {
        data(source, ts, m);
        return ra.await("gotMessageRecord", (MessageRecord r) -> m.getBody().equals(r.body()));
    }

    /**
     * Returns the record's receiverKey, which the tests use as the key of the sender's
     * conversation.
     */
    private static RecipientKey received(String source, long ts, String body) throws Exception {
        return received(source, ts, DataMessage.newBuilder().setBody(body)).receiverKey();
    }

    private static List<String> bodies(RecipientKey k) {
        return a.getMessagesForRecipientKey(k).stream().map(MessageRecord::body).toList();
    }

    /**
     * Sends read receipts as a sync from a's own ACI, device 2, with one Read entry per time, in
     * the given order.
     */
    private static void readSync(String sender, long... times) {
        SyncMessage.Builder s = SyncMessage.newBuilder();
        for (long t : times) s.addRead(SyncMessage.Read.newBuilder().setSenderAci(sender).setTimestamp(t));
        toA(aAci, 2, System.currentTimeMillis(), Content.newBuilder().setSyncMessage(s).build().toByteString());
    }

    /**
     * Waits for a gotReadUpdate for k with a nonzero read time; its arguments are the key, the
     * last read time and the unread count.
     */
    private static Object[] readUpdate(RecipientKey k) throws Exception {
        return ra.call("gotReadUpdate", x -> x[0].equals(k) && (long) x[1] != 0);
    }

    @Test // page pageNum of at most pageSize channels whose name contains the query, any case
    void searchChannelsPages() {
        // Groups are made with no members, just to give channels with these titles.
        for (String t : List.of("Rulez one", "Other", "my RULEZ two", "rulez three")) a.createGroup(t, Set.of());
        // Matching ignores case; with pageSize 2, page 0 holds the first two of the three matches
        // in creation order and page 1 holds the third.
        assertEquals(List.of("Rulez one", "my RULEZ two"), titles(a.searchChannels("rUlEz", 0, 2)));
        assertEquals(List.of("rulez three"), titles(a.searchChannels("rulez", 1, 2)));
        assertEquals(List.of(), a.searchChannels("no such channel", 0, 2));
    }

    private static List<String> titles(List<ChannelRecord> channels) {
        return channels.stream().map(c -> a.getGroupRecordByRecipientKey(c.recipient().key()).title()).toList();
    }

    @Test // versions 1, 3, 2 of one identifier list only 3, next to another identifier
    void canvasNewestPerIdentifier() {
        ChannelKey ch = a.getChannelByRecipientKey(TestSupport.contact(a, b)).key();
        // Versions arrive as 1, 3, 2: the late version 2 must not replace version 3.
        for (long v : new long[]{1, 3, 2}) a.updateCanvas(new CanvasDbRecord(null, ch, "plan", null, null, "v" + v, List.of(), v));
        a.updateCanvas(new CanvasDbRecord(null, ch, "notes", null, null, "n", List.of(), 1));
        // Sorted so the check does not depend on the order the store returns.
        assertEquals(List.of("notes 1 n", "plan 3 v3"), a.getCanvasListByChannel(ch).stream()
                .map(c -> c.identifier() + " " + c.version() + " " + c.body()).sorted().toList());
    }

    @Test // a read sync from the own other device moves lastRead only forward, keeping the newest read per channel
    void readSyncMovesLastReadForward() throws Exception {
        String x = UUID.randomUUID().toString();
        long t = System.currentTimeMillis() - 10_000;
        received(x, t + 1, "r1");
        received(x, t + 2, "r2");
        RecipientKey k = received(x, t + 3, "r3");
        // The times arrive out of order: lastRead becomes the newest, t + 3, and nothing is left
        // unread.
        readSync(x, t + 2, t + 3, t + 1);
        assertArrayEquals(new Object[]{k, t + 3, 0}, readUpdate(k));
        // An older read at t + 1 must not move lastRead back; r4 then arrives unread, so the
        // update shows t + 3 with one unread.
        readSync(x, t + 1);
        received(x, t + 4, "r4");
        assertArrayEquals(new Object[]{k, t + 3, 1}, readUpdate(k));
        assertEquals(t + 3, a.getChannelByRecipientKey(k).lastRead());
        readSync(x, t + 4);
        assertArrayEquals(new Object[]{k, t + 4, 0}, readUpdate(k));
        // Reading up to t + 4 leaves no unread message in the channel.
        assertEquals(0, a.checkUnreadMessagesForChannel(a.getChannelByRecipientKey(k).key()));
    }

    @Test // one null message per sender and device per minute after undecryptable envelopes
    void nullMessageThrottledPerSenderDevice() throws Exception {
        long before = nullMessagesToB();
        // A single 0xff byte cannot be decrypted, so each of these envelopes fails.
        ByteString garbage = ByteString.copyFrom(new byte[]{(byte) 0xff});
        toA(bAci, 1, System.currentTimeMillis(), garbage);
        toA(bAci, 1, System.currentTimeMillis(), garbage);
        toA(bAci, 2, System.currentTimeMillis(), garbage);
        // Waiting for a readable message from b makes sure the three bad envelopes before it were
        // handled.
        received(bAci, System.currentTimeMillis(), "after garbage");
        // Two bad envelopes from device 1 and one from device 2 give two null messages, one per
        // sender and device.
        assertEquals(before + 2, nullMessagesToB());
    }

    private static long nullMessagesToB() {
        // Counts envelopes sent to b from a whose content is exactly a serialized empty null
        // message.
        ByteString nul = Content.newBuilder().setNullMessage(SignalServiceProtos.NullMessage.getDefaultInstance()).build().toByteString();
        return StandInServer.get().sentTo(bAci).stream().filter(e -> e.getSourceServiceId().equals(aAci) && e.getContent().equals(nul)).count();
    }

    @Test // a sync message with nothing handled (empty, only a PNI number change) is refused; a known one is applied
    void unhandledSyncMessageRefused() throws Exception {
        Envelope env = Envelope.newBuilder().setSourceServiceId(aAci).setTimestamp(1).build();
        // An empty sync message and one holding only a PNI number change both throw.
        assertThrows(RuntimeException.class, () -> a.processSyncMessage(env, SyncMessage.getDefaultInstance(), null, null));
        assertThrows(RuntimeException.class, () -> a.processSyncMessage(env, SyncMessage.newBuilder()
                .setPniChangeNumber(SyncMessage.PniChangeNumber.newBuilder().setNewE164("+15550000")).build(), null, null));
        // A configuration sync is applied: turning read receipts off sets readReceiptEnable to the
        // string false.
        a.processSyncMessage(env, SyncMessage.newBuilder().setConfiguration(SyncMessage.Configuration.newBuilder().setReadReceipts(false)).build(), null, null);
        assertEquals("false", ra.call("setConfigProperty", x -> x[0].equals("readReceiptEnable"))[1]);
    }

    @Test // timer on and off: ME infos for the sender, OTHER infos naming the sender for the recipient
    void timerInfoMessagesOnAndOff() throws Exception {
        RecipientKey bInA = TestSupport.contact(a, b);
        assertNotNull(a.sendExpireTimerMessage(bInA, 30));
        assertNotNull(a.sendExpireTimerMessage(bInA, 0));
        // Waits until b has the disable info, so both timer messages have been processed before
        // the lists are compared.
        rb.call("gotMessageRecord", x -> info((MessageRecord) x[0]).startsWith("INFO_TIMER_DISABLED_OTHER"));
        assertEquals(List.of("INFO_TIMER_ME 30", "INFO_TIMER_DISABLED_ME"), infos(a, bInA));
        // b's infos name a's ACI as the one who set the timer; the off message carries no
        // duration.
        assertEquals(List.of("INFO_TIMER_OTHER " + aAci + " 30", "INFO_TIMER_DISABLED_OTHER " + aAci), infos(b, TestSupport.contact(b, a)));
    }

    private static String info(MessageRecord m) {
        InfoMessage i = m.infoMessage();
        // The type name comes first, then the args, joined by spaces and trimmed, so a type with
        // no args, such as INFO_TIMER_DISABLED_ME, has no trailing space; a message that is not an
        // info gives the empty string.
        return i == null ? "" : String.join(" ", i.type().name(), String.join(" ", i.args())).trim();
    }

    private static List<String> infos(EquationManager m, RecipientKey k) {
        return m.getMessagesForRecipientKey(k).stream().map(RulesTest::info).filter(s -> !s.isEmpty()).toList();
    }

    @Test // each proto body-range style is stored as its style; 0 and an unknown number as NONE
    void receivedBodyRangeStyles() throws Exception {
        DataMessage.Builder m = DataMessage.newBuilder().setBody("styled text");
        for (int s = 0; s <= 5; s++) {
            // Ranges 0 to 5 each start at their own style number, so the start shows which range
            // is which.
            m.addBodyRanges(SignalServiceProtos.BodyRange.newBuilder().setStart(s).setLength(1).setStyle(SignalServiceProtos.BodyRange.Style.forNumber(s)));
        }
        // The seventh range is built from raw bytes instead of the builder; the checks below
        // expect it at start 6 with style NONE.
        m.addBodyRanges(SignalServiceProtos.BodyRange.parseFrom(new byte[]{8, 6, 16, 1, 32, 9}));
        RecipientKey k = received(UUID.randomUUID().toString(), System.currentTimeMillis(), m).receiverKey();
        List<BodyRange> got = a.getMessagesForRecipientKey(k).get(0).bodyRanges();
        assertEquals(List.of(BodyRange.Style.NONE, BodyRange.Style.BOLD, BodyRange.Style.ITALIC, BodyRange.Style.SPOILER,
                BodyRange.Style.STRIKETHROUGH, BodyRange.Style.MONOSPACE, BodyRange.Style.NONE), got.stream().map(BodyRange::style).toList());
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), got.stream().map(BodyRange::start).toList());
    }

    @Test // a remote delete from another sender leaves the message; one from its own sender removes it
    void remoteDeleteOnlyBySender() throws Exception {
        String x = UUID.randomUUID().toString();
        long t = System.currentTimeMillis();
        MessageRecord victim = received(x, t, DataMessage.newBuilder().setBody("victim"));
        RecipientKey k = victim.receiverKey();
        DataMessage.Builder delete = DataMessage.newBuilder().setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(t));
        // A delete from another random sender aimed at victim's time must leave victim in place;
        // the marker from x is awaited so that this delete has been handled before the check.
        data(UUID.randomUUID().toString(), t + 1, delete);
        received(x, t + 2, "marker");
        assertEquals(List.of("victim", "marker"), bodies(k));
        data(x, t + 3, delete);
        assertArrayEquals(new Object[]{k, victim.key(), true}, ra.call("gotMessageRemoved", r -> r[0].equals(k)));
        // After the sender's own delete, the row stays with a null body in its place.
        assertEquals(Arrays.asList(null, "marker"), bodies(k));
    }

    @Test // a read sync starts the timer of a disappearing message; the collector then removes only that one
    void readSyncStartsDisappearingTimer() throws Exception {
        String x = UUID.randomUUID().toString();
        long t = System.currentTimeMillis();
        RecipientKey k = received(x, t, "stay");
        // Only vanish has expire timer 1; the read sync for its time starts the timer, and the
        // removal arrives with false as its third argument.
        MessageRecord vanish = received(x, t + 1, DataMessage.newBuilder().setBody("vanish").setExpireTimer(1));
        readSync(x, t + 1);
        assertArrayEquals(new Object[]{k, vanish.key(), false}, ra.call("gotMessageRemoved", r -> r[0].equals(k)));
        assertEquals(List.of("stay"), bodies(k));
    }
}
