package io.pelvilin.equation;

import com.gluonhq.snl.StandInServer;
import com.google.protobuf.ByteString;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.provision.ProvisioningClient;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.junit.jupiter.api.*;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos.ProvisionMessage;
import static io.pelvilin.equation.TestSupport.*;
import static io.pelvilin.equation.backup.BackupStatus.Status.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class LinkTest {

    static EquationManager a, b;

    @BeforeAll
    static void setUp() throws Exception {
        a = registered(new Recorder());
        b = registered(new Recorder());
    }

    // a new store linked to a's account with that provisioning code
    static EquationManager link(String code, DeviceLinkOptions o, Consumer<String> status) throws Exception {
        EquationManager m = newManager(new Recorder());
        var v = a.getSqliteStorageBean().account();
        CompletableFuture<ProvisionMessage> got = new CompletableFuture<>();
        m.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String url) {
                status.accept(url);
                StandInServer.get().sendProvisionMessage(url.substring(23, url.indexOf('&')), ProvisionMessage.newBuilder()
                        .setAci(v.getAci().toString()).setPni(v.getPni().toString()).setNumber(v.getE164())
                        .setAciIdentityKeyPublic(ByteString.copyFrom(v.getAciIdentityPublicKey()))
                        .setAciIdentityKeyPrivate(ByteString.copyFrom(v.getAciIdentityPrivateKey()))
                        .setPniIdentityKeyPublic(ByteString.copyFrom(v.getPniIdentityPublicKey()))
                        .setPniIdentityKeyPrivate(ByteString.copyFrom(v.getPniIdentityPrivateKey()))
                        .setProfileKey(ByteString.copyFrom(v.getProfileKey())).setMasterKey(ByteString.copyFrom(v.getMasterKey()))
                        .setProvisioningCode(code).build());
            }

            public void gotProvisionMessage(ProvisionMessage pm) {
                got.complete(pm);
            }
        });
        // Blocks up to 10 seconds for the provision message, then creates the account as the
        // device named laptop.
        m.createAccount(got.get(10, SECONDS), "laptop", o, status);
        return m;
    }

    @Test // URL and provision message reach the client; account and own user stored; a bad code refused
    void link() throws Exception {
        var none = new DeviceLinkOptions(false, false, false, null);
        // A code the server did not issue makes link throw IOException.
        assertThrows(IOException.class, () -> link("bad", none, s -> { }));
        List<String> status = new ArrayList<>();
        EquationManager m = link(StandInServer.get().newDeviceCode(a.getAccount().getAci().toString()), none, status::add);
        assertTrue(status.get(0).startsWith("sgnl://linkdevice?uuid="));
        // The first status is the provisioning URL, followed by the two progress messages in this
        // order.
        assertEquals(List.of("Creating local account", "Account created"), status.subList(1, 3));
        assertTrue(m.isProvisioned());
        assertEquals(a.getAccount().getAci(), m.getAccount().getAci());
        assertEquals(a.getAccount().getPni(), m.getSelf().pni());
        assertArrayEquals(a.getSelf().profileKey(), m.getSelf().profileKey());
        // A linked device gets a device id other than 1.
        assertNotEquals(1, m.getSqliteStorageBean().account().getDeviceId());
        assertTrue(m.initialize());
    }

    @Test // status order for file and cloud, ERROR on a bad path; a file backup imports on link
    void backups() throws Exception {
        a.sendMessage(contact(a, b), new Message("kept in backup"), System.currentTimeMillis(), List.of());
        BackupStatus s = new BackupStatus();
        var seen = new ArrayList<>();
        s.status().addListener((o, x, y) -> seen.add(y));
        Path f = Files.createTempFile("backup", ".bin");
        a.exportFileBackup(s, f);
        a.exportCloudBackup(s);
        // f is a regular file, so a path under it cannot be written, and this export ends in ERROR
        // after WRITE.
        a.exportFileBackup(s, f.resolve("x"));
        // File exports pass through WRITE and cloud exports through UPLOAD; every export starts
        // with PREPARE, then CREATE.
        assertEquals(List.of(PREPARE, CREATE, WRITE, DONE, PREPARE, CREATE, UPLOAD, DONE, PREPARE, CREATE, WRITE, ERROR), seen);
        EquationManager m = link(StandInServer.get().newDeviceCode(a.getAccount().getAci().toString()),
                new DeviceLinkOptions(false, true, false, f), x -> { });
        // The message sent before the export is found by search in the new store, so the backup
        // file was imported while linking.
        assertEquals("kept in backup", m.searchMessages("kept").get(0).body());
    }
}
