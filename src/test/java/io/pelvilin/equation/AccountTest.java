/*
 * Exercises account features end to end against the server reached through StandInServer:
 * registration, profile updates, contacts with profile fetches and storage-service nicknames, and
 * usernames. Two managers, a and b, are registered once and shared by the profile, contacts and
 * usernames tests, each with its own Recorder collecting the events the tests await. The register
 * and usernames tests also create fresh managers. Because a and b are shared, profile names set in
 * one test stay in place for the others.
 */
package io.pelvilin.equation;

import com.gluonhq.snl.StandInServer;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.user.UserRecord;
import java.util.Optional;
import org.junit.jupiter.api.*;
import org.signal.libsignal.usernames.Username;
import static io.pelvilin.equation.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class AccountTest {

    static Recorder ra = new Recorder(), rb = new Recorder();
    static EquationManager a, b;

    @BeforeAll
    static void setUp() throws Exception {
        a = registered(ra);
        b = registered(rb);
    }

    @Test // a wrong code is refused, the right one stores a fresh account, a repeat finds no registration
    void register() throws Exception {
        EquationManager m = newManager(new Recorder());
        String n = newNumber();
        assertEquals(200, m.registerAccount(n, null, "SMS").getStatusCode());
        // Kyber prekeys must already exist in the ACI store before the code is confirmed.
        assertFalse(m.getRootStore().aci().loadKyberPreKeys().isEmpty());
        // A wrong code gives 403 and leaves the registration open, so the real code taken from the
        // server is still accepted next.
        assertEquals(403, m.confirmRegistrationCode("0").getStatusCode());
        assertEquals(200, m.confirmRegistrationCode(StandInServer.get().getVerificationCode(n)).getStatusCode());
        assertTrue(m.isProvisioned());
        var acc = m.getAccount();
        assertEquals(n, acc.getE164());
        // The new account must get its own ACI, distinct from that of the shared account a.
        assertNotEquals(a.getAccount().getAci(), acc.getAci());
        assertNotNull(acc.getPni());
        assertEquals(32, acc.getProfileKey().length);
        assertNotNull(m.getSqliteStorageBean().account().getAciIdentityPublicKey());
        // After a successful confirmation no registration is pending, so a further code gives 600.
        assertEquals(600, m.confirmRegistrationCode("0").getStatusCode());
    }

    @Test // profile written encrypted, read back by another account; a null name keeps the stored one
    void profile() throws Exception {
        assertEquals(a.getSelf().aci(), a.getAccount().getAci());
        a.updateMyProfile("Alice", "hi", false, Optional.empty());
        // Both the account update and the user update for self must show the new given name before
        // the test goes on.
        ra.await("updateAccount", (Account x) -> "Alice".equals(x.getGivenName()));
        ra.await("updateUser", (UserRecord u) -> "Alice".equals(u.name()));
        // A null given name keeps "Alice" while the about text changes; the await below returns
        // the matching Account.
        a.updateMyProfile(null, "new about", false, Optional.empty());
        assertEquals("new about", ra.<Account>await("updateAccount", x -> "Alice".equals(x.getGivenName())).getAbout());
        // b fetches a's profile with a's profile key, so it can read the name and about text that
        // a wrote.
        b.retrieveUserByUuidAndProfileKey(a.getSelf().aci().getRawUuid(), a.getSelf().profileKey());
        assertEquals("new about", rb.<UserRecord>await("updateUser", u -> "Alice".equals(u.name())).about());
    }

    @Test // users from storage, profile fetch in both forms, nickname to the storage service
    void contacts() throws Exception {
        var key = contact(a, b);
        UserRecord u = a.getUserByRecipientKey(key);
        assertEquals(b.getAccount().getAci(), u.aci());
        assertEquals(u.aci(), a.getUserByUserKey(u.key()).aci());
        assertTrue(a.getAllUsers().stream().anyMatch(x -> x.key().equals(u.key())));
        b.updateMyProfile("Bob", null, false, Optional.empty());
        // A three-byte key, unlike the 32-byte keys checked in register, is passed before the real
        // one; the await only needs the later fetch to bring in "Bob".
        a.retrieveUserByUuidAndProfileKey(u.aci().getRawUuid(), new byte[3]);
        a.retrieveUserByUuidAndProfileKey(u.aci().getRawUuid(), b.getSelf().profileKey());
        ra.await("updateUser", (UserRecord x) -> "Bob".equals(x.name()));
        b.updateMyProfile("Bobby", null, false, Optional.empty());
        // The second form takes the UserRecord itself instead of a raw UUID and profile key.
        a.retrieveUserByUuidAndProfileKey(a.getUserByRecipientKey(key));
        ra.await("updateUser", (UserRecord x) -> "Bobby".equals(x.name()));
        assertTrue(a.updateNickInfo(u.aci(), "Nick", null, "note"));
        var am = a.getAccountManager();
        // The storage key is derived from the master key; every record listed in the manifest is
        // read, and at least one contact must carry the nickname.
        var k = StorageManager.storageKeyFrom(a.getSqliteStorageBean().account().getMasterKey());
        assertTrue(am.readStorageRecords(k, am.getStorageManifest(k).get().getStorageIds()).stream()
                .anyMatch(s -> s.getContact().map(c -> c.getProto().getNickGivenName().equals("Nick")).orElse(false)));
        // A recipient id of -1 matches no user, so null comes back.
        assertNull(a.getUserByRecipientKey(new io.pelvilin.clientdata.recipient.RecipientKey(-1)));
    }

    @Test // reserved, confirmed with a link, found by another account; an unknown name gives null
    void usernames() throws Exception {
        EquationManager m = registered(new Recorder());
        Username u = m.reserveUsername("alice");
        assertTrue(m.confirmReservation(u));
        var link = m.getAccount().getUsernameLink();
        // b searches by u.getUsername(), the full name returned by the reservation, not by the
        // plain "alice".
        assertEquals(m.getAccount().getAci().toString(), b.searchByUsername(u.getUsername()));
        assertNull(b.searchByUsername("nobody.42"));
        assertThrows(IllegalArgumentException.class, () -> m.reserveUsername("a"));
        // Only the color changes, since entropy and server id are reused from the current link;
        // the stored link then reports color 5.
        m.updateUsernameLink(new UsernameLink(link.getEntropy(), link.getServerId(), 5));
        assertEquals(5, m.getAccount().getUsernameLink().getColor());
        assertEquals(u.getUsername(), m.getAccount().getUsername());
    }
}
