/*
 * Checks group, channel, story and canvas handling between two registered managers that share one
 * setup. setUp has a create a group titled Team with b and waits until b's Recorder reports the
 * group record, so every test finds it. The static managers, recorders and group carry state from
 * test to test. Methods run in name order (canvas, channels, groups, stories), so channels still
 * sees the title Team before groups renames it.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.Story;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.*;
import org.whispersystems.signalservice.api.messages.SignalServiceTextAttachment;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.TextAttachment;

@TestMethodOrder(MethodOrderer.MethodName.class)
class GroupsTest {

    static final Recorder ra = new Recorder(), rb = new Recorder();
    static EquationManager a, b;
    static RecipientKey bInA;
    static GroupRecord group;

    @BeforeAll
    static void setUp() throws Exception {
        a = registered(ra);
        b = registered(rb);
        bInA = contact(a, b);
        a.createGroup("Team", Set.of(a.getSqliteStorageBean().getUserData().findByRecipientKey(bInA)));
        rb.await("updateGroupRecord");
        // The test takes the first of a's groups as the one just created.
        group = a.getAllGroups().get(0);
    }

    @Test // groups from storage; a title change goes to the group server, the members and the store
    void groups() throws Exception {
        assertEquals("Team", a.getGroupRecordByRecipientKey(group.recipient().key()).title());
        a.updateGroupTitleAndDescription("Team2", "about", null, group);
        GroupRecord atB = rb.await("updateGroupRecord", (GroupRecord g) -> "Team2".equals(g.title()));
        assertEquals("about", atB.description());
        assertEquals(2, atB.members().size());
        assertEquals("Team2", a.getGroupRecordByRecipientKey(group.recipient().key()).title());
        // bInA keys a one-to-one contact, not a group, so no group record is found for it.
        assertNull(a.getGroupRecordByRecipientKey(bInA));
    }

    @Test // channels from storage, found by name and paged; mute goes to the storage service
    void channels() throws Exception {
        ChannelRecord ch = a.getChannelByRecipientKey(group.recipient().key());
        assertTrue(a.getAllChannels().stream().anyMatch(c -> c.key().equals(ch.key())));
        assertEquals(group.recipient().key(), a.getChannelByKey(ch.key()).recipient().key());
        // The search ignores case: TEAM finds the channel of the group titled Team.
        assertEquals(List.of(ch.key()), a.searchChannels("TEAM", 0, 10).stream().map(ChannelRecord::key).toList());
        List<ChannelRecord> all = a.searchChannels("", 0, 10);
        // Paging check: page 1 of size 1 must be the second entry of the unpaged list, so at least
        // two channels, the group's and the contact's, exist here.
        assertEquals(List.of(all.get(1).key()), a.searchChannels("", 1, 1).stream().map(ChannelRecord::key).toList());
        assertNull(a.getChannelByRecipientKey(new RecipientKey(-1)));
        // updateMuteUntil reports success, and the new value is read back from the contact's
        // channel record.
        assertTrue(a.updateMuteUntil(bInA, 4242));
        assertEquals(4242, a.getChannelByRecipientKey(bInA).recipient().muteUntil());
    }

    @Test // distribution lists stored; stories reach the list's members and the group
    void stories() throws Exception {
        var list = a.createDistributionList("friends", Set.of(bInA));
        assertEquals(List.of(bInA), list.recipients());
        assertEquals("friends", list.name());
        Story s = new Story();
        s.setDistributionList(list);
        s.setTextStory(new Story.TextStory(new SignalServiceTextAttachment(TextAttachment.newBuilder().setText("my story").build())));
        a.sendStory(s);
        // The story sent to the distribution list arrives at b with no groupId; the later group
        // story carries the group's identifier.
        rb.await("gotStory", (Story x) -> x.getTextStory().get().attachment().getText().get().equals("my story") && x.groupId() == null);
        assertTrue(a.getStories().stream().anyMatch(x -> x.getTextStory().get().attachment().getText().get().equals("my story")));
        s.setDistributionList(null);
        s.setGroup(group);
        a.sendStory(s);
        rb.await("gotStory", (Story x) -> group.getGroupIdentifier().equals(x.groupId()));
        // Both stories, the list one and the group one, are kept at b.
        assertEquals(2, b.getStories().size());
    }

    @Test // canvas stored and sent; newest version per identifier, also when handed in as a new record
    void canvas() throws Exception {
        ChannelKey ch = a.getChannelByRecipientKey(bInA).key();
        // A record with a null key creates a new canvas; the key from the first gotCanvasUpdate is
        // then used to update that canvas to version 2.
        a.updateCanvas(new CanvasDbRecord(null, ch, "board", null, null, "v1", List.of(), 1));
        CanvasDbRecord v1 = ra.await("gotCanvasUpdate");
        a.updateCanvas(new CanvasDbRecord(v1.key(), ch, "board", null, null, "v2", List.of(), 2));
        rb.await("gotCanvasUpdate", (CanvasDbRecord c) -> c.version() == 2 && "v2".equals(c.body()));
        a.updateCanvas(new CanvasDbRecord(null, ch, "memo", null, null, "m", List.of(), 1));
        // Two more null-key records for board follow, versions 1 and 3: the older one must not
        // replace the newer, while version 3 does, so the list ends with board:v3 beside memo:m.
        a.updateCanvas(new CanvasDbRecord(null, ch, "board", null, null, "old", List.of(), 1));
        a.updateCanvas(new CanvasDbRecord(null, ch, "board", null, null, "v3", List.of(), 3));
        for (Recorder r : List.of(ra, rb)) {
            r.await("gotCanvasUpdate", (CanvasDbRecord c) -> c.version() == 3 && "v3".equals(c.body()));
        }
        List<CanvasDbRecord> list = a.getCanvasListByChannel(ch);
        assertEquals(Set.of("board:v3", "memo:m"), Set.copyOf(list.stream().map(c -> c.identifier() + ":" + c.body()).toList()));
    }
}
