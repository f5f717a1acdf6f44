/*
 * Links this device to an existing account in two phases. start opens a provisioning channel,
 * hands the client a link URL with a fresh public key, and polls on a daemon thread until the
 * primary device's provision message arrives, which it keeps and passes to the client.
 * createAccount must run only after that. It registers the device with freshly drawn credentials,
 * writes the identity and keys from the message into the account values, reinitializes both key
 * stores and returns a small Account. stop ends the polling.
 */
package io.pelvilin.equation.provision;

import com.gluonhq.snl.NetworkAPI;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.keyvalue.PreferenceValues;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.StorageManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.Account;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;

/**
 * Links this device to an existing account: the client shows the link URL to the primary device,
 * which answers on the provisioning channel with the account's identity; createAccount then adds
 * this device to the account on the server and stores the account.
 */
public class ProvisioningManager {

    private static final Logger LOG = Logger.getLogger(ProvisioningManager.class.getName());
    /**
     * Each wait for the provision message lasts at most this many milliseconds; the loop then
     * checks stopped and waits again.
     */
    static final long POLL_MILLIS = 1000;

    private final SqliteStorageBean bean;
    private final ProvisioningClient client;
    private final PushServiceSocket socket;
    private final boolean useQuic;
    /**
     * Volatile because stop writes it on the caller's thread while the listener thread reads it
     * between polls.
     */
    private volatile boolean stopped;
    /**
     * Written by the listener thread and read by createAccount on another thread; volatile makes
     * the received message visible there.
     */
    private volatile ProvisionMessage provisionMessage;
    private Thread listener;

    public ProvisioningManager(EquationManager manager, SqliteStorageBean bean, ProvisioningClient client, NetworkAPI networkAPI, boolean useQuic) {
        this.bean = bean;
        this.client = client;
        this.socket = new PushServiceSocket(networkAPI);
        this.useQuic = useQuic;
    }

    /** Opens the channel, gives the client the link URL, and waits in the background for the answer. */
    public void start() {
        String uuid = socket.newProvisioningChannel();
        ECKeyPair keyPair = Curve.generateKeyPair();
        String pubKey = Base64.getEncoder().encodeToString(keyPair.getPublicKey().serialize());
        // The base64 key is URL-encoded because base64 may contain '+', '/' and '=', which would
        // otherwise be read as query syntax; a '+' becomes %2B, for example.
        client.gotProvisioningUrl("sgnl://linkdevice?uuid=" + uuid + "&pub_key=" + URLEncoder.encode(pubKey, StandardCharsets.UTF_8));
        LOG.info("Provisioning channel " + uuid + " open, quic = " + useQuic);
        listener = new Thread(() -> {
            while (!stopped) {
                try {
                    // A TimeoutException means no answer arrived within POLL_MILLIS, and the loop
                    // waits again. The first message received ends the thread once the client has
                    // been told.
                    provisionMessage = socket.awaitProvisionMessage(uuid, POLL_MILLIS);
                    LOG.info("Got the provision message");
                    client.gotProvisionMessage(provisionMessage);
                    return;
                } catch (TimeoutException ex) {
                    // nothing yet, wait again
                } catch (InterruptedException ex) {
                    return;
                } catch (IOException ex) {
                    // An I/O failure ends the listener, and the client is then never given a
                    // provision message.
                    LOG.log(Level.SEVERE, "Provisioning channel failed", ex);
                    return;
                }
            }
        }, "Equation-provisioning");
        listener.setDaemon(true);
        listener.start();
    }

    public void stop() {
        stopped = true;
        if (listener != null) {
            // If the thread is blocked in the wait and the wait reacts to interruption, it leaves
            // through the InterruptedException branch; otherwise the stopped flag ends it after
            // the current poll.
            listener.interrupt();
        }
    }

    /**
     * Adds this device to the account of the received provision message and stores the account:
     * ACI, PNI, number, identity keys, profile key, master and storage key, password, registration
     * ids and device id.
     */
    public Account createAccount(String number, String deviceName, WaveStore aciStore, WaveStore pniStore) throws IOException {
        ProvisionMessage m = provisionMessage;
        // Precondition: the listener must already have received a message; calling earlier fails
        // with IOException.
        if (m == null) {
            throw new IOException("No provision message received yet");
        }
        SecureRandom random = new SecureRandom();
        byte[] passwordBytes = new byte[16];
        random.nextBytes(passwordBytes);
        // 16 random bytes are 128 bits, and base64 without padding turns them into 22 characters,
        // since 16 * 8 / 6 rounds up to 22.
        String password = Base64.getEncoder().withoutPadding().encodeToString(passwordBytes);
        // nextInt(16380) yields 0 to 16379, so the +1 keeps each registration id in 1..16380 and
        // never 0.
        int registrationId = random.nextInt(16380) + 1;
        int pniRegistrationId = random.nextInt(16380) + 1;
        int deviceId = socket.finishNewDeviceRegistration(m.getProvisioningCode(), deviceName, password, registrationId, pniRegistrationId);
        LOG.info("Linked as device " + deviceId);

        ServiceId.ACI aci = ServiceId.ACI.parseOrThrow(m.getAci());
        // A PNI that cannot be parsed becomes null, while a bad ACI throws.
        ServiceId.PNI pni = ServiceId.PNI.parseOrNull(m.getPni());
        AccountValues values = bean.account();
        values.setAci(aci);
        values.setPni(pni);
        values.setE164(number);
        values.setServicePassword(password);
        values.setDeviceId(deviceId);
        values.setRegistrationId(String.valueOf(registrationId));
        values.setPniRegistrationId(String.valueOf(pniRegistrationId));
        values.setAciIdentityPublicKey(m.getAciIdentityKeyPublic().toByteArray());
        values.setAciIdentityPrivateKey(m.getAciIdentityKeyPrivate().toByteArray());
        values.setPniIdentityPublicKey(m.getPniIdentityKeyPublic().toByteArray());
        values.setPniIdentityPrivateKey(m.getPniIdentityKeyPrivate().toByteArray());
        values.setProfileKey(m.getProfileKey().toByteArray());
        // The master key and the storage key derived from it are written only when the message
        // carries a master key.
        if (m.hasMasterKey()) {
            values.setMasterKey(m.getMasterKey().toByteArray());
            bean.storage().setStorageKey(StorageManager.storageKeyFrom(m.getMasterKey().toByteArray()));
        }
        if (m.hasReadReceipts()) {
            bean.preference().putBoolean(PreferenceValues.READ_RECEIPTS, m.getReadReceipts());
        }
        aciStore.reinitialize();
        pniStore.reinitialize();

        // The returned account has only ids, number and profile key; its names and other fields
        // stay null.
        Account account = new Account();
        account.setAci(aci);
        account.setPni(pni);
        account.setE164(number);
        account.setProfileKey(m.getProfileKey().toByteArray());
        return account;
    }
}
