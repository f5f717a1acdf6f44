/*
 * Integration tests of EquationManager startup, the fatal-error and restart callbacks and the
 * cheat settings, run against the JVM-wide StandInServer through the TestSupport helpers. Each
 * test builds managers on temporary storage roots, and restart opens a second manager over an
 * existing root to check what survives in storage. One registered, listening manager, b, is shared
 * by all tests as the side that sends messages and reactions. Tests wait for callbacks only on
 * their own recorders.
 */
package io.pelvilin.equation;

import com.gluonhq.snl.StandInServer;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.model.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.*;
import static io.pelvilin.equation.TestSupport.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class StartupTest {

    /**
     * Listener of the shared manager b; no test awaits on it, so its recorded events only
     * accumulate.
     */
    static Recorder rb = new Recorder();
    static EquationManager b;

    @BeforeAll
    static void setUp() throws Exception {
        b = registered(rb);
    }

    /**
     * Opens a second manager on the same storage root as m, so it reads whatever m stored; it is
     * neither initialized nor listening, and its callbacks go to r.
     */
    static EquationManager restart(EquationManager m, Recorder r) {
        EquationManager n = new EquationManager(new SqliteStorageBean(m.getSqliteStorageBean().getStorageRoot()));
        n.setMessageListener(r.client);
        return n;
    }

    @Test // empty store: false; a restarted store initializes (lost PNI from whoami) and listens; a failed start step gives false
    void startUp() throws Exception {
        Recorder r = new Recorder();
        EquationManager m = newManager(r);
        // A fresh temporary store holds no account yet, so initialize reports false.
        assertFalse(m.initialize());
        String n = newNumber();
        m.registerAccount(n, null, "SMS");
        m.confirmRegistrationCode(StandInServer.get().getVerificationCode(n));
        var pni = m.getAccount().getPni();
        // The stored PNI is cleared before the restart, so the equality check below can only pass
        // if initialize fills it in again.
        m.getSqliteStorageBean().account().setPni(null);
        EquationManager m2 = restart(m, r);
        assertTrue(m2.initialize());
        assertEquals(pni, m2.getAccount().getPni());
        m2.startListening();
        // The callback lands in r because restart gave m2 the same recorder that m used.
        b.sendMessage(contact(b, m2), new Message("hi"), System.currentTimeMillis(), List.of());
        assertEquals("hi", r.<MessageRecord>await("gotMessageRecord").body());
        m2.shutdown();
        // A JVM-wide property, so the finally block clears it to keep later managers in this JVM
        // from picking it up.
        System.setProperty("wave.runscript", "missing.sql");
        try {
            EquationManager failed = newManager(new Recorder());
            // assertTimeoutPreemptively returns what initialize returns, so this demands a false
            // answer and also that the failing start ends within 10 seconds instead of hanging.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), failed::initialize));
        } finally {
            System.clearProperty("wave.runscript");
        }
    }

    @Test // a refused password asks the supplier; yes restarts; no does not
    void callbacks() throws Exception {
        EquationManager m = registered(new Recorder());
        CompletableFuture<Boolean> net = new CompletableFuture<>();
        CompletableFuture<String> restart = new CompletableFuture<>();
        m.addNetworkListener(net::complete);
        // getNow(null) stays null unless the listener was called during addNetworkListener, so
        // this checks that it is told the current status at once.
        assertEquals(m.networkStatus, net.getNow(null));
        m.setOnRestartRequest(restart::complete);
        // A supplier that answers no, so fatalError must not reach the restart handler.
        m.setOnFatalError(() -> false);
        m.fatalError("test");
        assertFalse(restart.isDone());
        CompletableFuture<Boolean> asked = new CompletableFuture<>();
        // CompletableFuture.complete returns true only on its first call, so this supplier answers
        // yes once and false for any later fatal error.
        m.setOnFatalError(() -> asked.complete(true));
        // StandInServer.auth rejects a device whose password differs, so the stored wrong password
        // should lead to the supplier and then a restart request within 15 seconds.
        m.getSqliteStorageBean().account().setServicePassword("wrong");
        assertNotNull(restart.get(15, SECONDS));
        assertTrue(asked.isDone());
    }

    @Test // cheats persist; with them no read receipt goes out and a thumbs up arrives as thumbs down
    void cheats() throws Exception {
        Recorder r = new Recorder();
        EquationManager m = registered(r);
        m.setCheatFor(CheatManager.CHEAT_RECEIPT, true);
        m.setCheatFor(CheatManager.CHEAT_INCOMING_THUMB_SWITCH, true);
        // A single cheat reads as off while cheats as a whole are disabled.
        assertFalse(m.hasCheatFor(CheatManager.CHEAT_RECEIPT));
        m.enableCheats(true);
        // m2 is never initialized, so the cheat flags it reports come from storage alone.
        EquationManager m2 = restart(m, new Recorder());
        assertTrue(m2.hasCheatsEnabled() && m2.hasCheatFor(CheatManager.CHEAT_INCOMING_THUMB_SWITCH));
        assertFalse(m2.hasCheatFor("cheat.unknown"));
        // Sent to the original m, which is still listening and records into r.
        b.sendMessage(contact(b, m), new Message("read me"), System.currentTimeMillis(), List.of());
        MessageRecord got = r.await("gotMessageRecord");
        String bAci = b.getAccount().getAci().toString();
        // The number of envelopes held for b before the read; any read receipt would raise it.
        int sent = StandInServer.get().sentTo(bAci).size();
        m.clientRead(got.channelKey(), System.currentTimeMillis() + 1);
        // Waits for the read update whose third argument is 0, which also gives m time to send
        // anything it would send for the read.
        r.call("gotReadUpdate", a -> a[2].equals(0));
        assertEquals(sent, StandInServer.get().sentTo(bAci).size());
        // Reacts to the first message that b lists for m.
        b.sendReaction("👍", b.getMessagesForRecipientKey(contact(b, m)).get(0).key(), false);
        assertEquals("👎", r.<ReactionRecord>await("gotReaction").emoji());
    }
}
