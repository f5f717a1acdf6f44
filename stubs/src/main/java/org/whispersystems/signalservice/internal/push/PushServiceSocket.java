// Stand-in for the service library's REST socket: profiles, prekeys, registration, linking, usernames, backups, attachments.
package org.whispersystems.signalservice.internal.push;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.StandInServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfileWrite;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.ServiceIdType;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.push.exceptions.UnregisteredUserException;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.util.concurrent.ListenableFuture;

/**
 * Each request here is answered by calling StandInServer directly, where the library's class sends
 * an HTTP request to the service; the constructor also takes a NetworkAPI instead of the library's
 * configuration and credentials.
 */
public class PushServiceSocket {

    private static final Base64.Encoder B64 = Base64.getEncoder();
    private final NetworkAPI network;
    private final StandInServer server = StandInServer.get();

    public PushServiceSocket(NetworkAPI network) {
        this.network = network;
    }

    private static NonSuccessfulResponseCodeException refused(int code, String why) {
        return new NonSuccessfulResponseCodeException(code, why);
    }

    // ---- profiles and keys

    public ListenableFuture<SignalServiceProfile> retrieveVersionedProfile(ServiceId.ACI aci, ProfileKey profileKey, Optional<?> access) {
        // The future returned here is already finished, unlike the library's, which finishes only
        // when the server answers; the access argument is ignored, while the library uses it to
        // send the request with unidentified access.
        try {
            network.account();
            StandInServer.Account a = server.account(aci.toString());
            if (a == null) throw refused(404, "unknown account " + aci);
            SignalServiceProfile p = a.profiles.get(profileKey.getProfileKeyVersion(aci.getLibSignalAci()).serialize());
            return ListenableFuture.of(p == null ? new SignalServiceProfile(null, null, null, null, null, List.of())
                    : new SignalServiceProfile(p.getName(), p.getAbout(), p.getAboutEmoji(), a.avatar, p.getPaymentAddress(), p.getBadges()), null);
        } catch (IOException e) {
            return ListenableFuture.of(null, e);
        }
    }

    /** Stores the caller's profile under write.version(); returns the new avatar's CDN path when one was uploaded. */
    public Optional<String> writeProfile(SignalServiceProfileWrite write, byte[] encryptedAvatar) throws IOException {
        StandInServer.Account a = network.account();
        synchronized (a) {
            boolean upload = write.hasAvatar() && encryptedAvatar != null && !write.sameAvatar();
            if (!write.hasAvatar()) a.avatar = null;
            if (upload) a.avatar = server.putCdn(encryptedAvatar);
            a.commitment = write.commitment();
            a.profiles.put(write.version(), new SignalServiceProfile(b64(write.name()), b64(write.about()), b64(write.aboutEmoji()), null,
                    write.paymentAddress(), write.badgeIds().stream().map(SignalServiceProfile.Badge::new).toList()));
            return upload ? Optional.of(a.avatar) : Optional.empty();
        }
    }

    private static String b64(byte[] b) {
        return b == null ? null : B64.encodeToString(b);
    }

    public void retrieveProfileAvatar(String path, File destination, long maxSize) throws IOException {
        byte[] data = server.cdn(path);
        if (data.length > maxSize) throw refused(413, "object larger than " + maxSize);
        Files.write(destination.toPath(), data);
    }

    public PreKeyBundle getPreKey(SignalServiceAddress address, int deviceId) throws IOException {
        network.account();
        StandInServer.Account a = server.account(address.getIdentifier());
        StandInServer.Device d = a == null ? null : a.devices.get(deviceId);
        if (d == null) throw new UnregisteredUserException(address.getIdentifier() + "." + deviceId + " is not registered");
        ServiceIdType type = address.getServiceId() instanceof ServiceId.PNI ? ServiceIdType.PNI : ServiceIdType.ACI;
        SignedPreKeyRecord signed = d.signedPreKeys.get(type);
        IdentityKey identity = a.identityKeys.get(type);
        if (signed == null || identity == null) throw refused(404, "no keys published for " + address);
        PreKeyRecord oneTime = Optional.ofNullable(d.preKeys.get(type)).map(Deque::pollFirst).orElse(null);
        try {
            return new PreKeyBundle(type == ServiceIdType.PNI ? d.pniRegistrationId : d.registrationId, deviceId,
                    oneTime == null ? PreKeyBundle.NULL_PRE_KEY_ID : oneTime.getId(), oneTime == null ? null : oneTime.getKeyPair().getPublicKey(),
                    signed.getId(), signed.getKeyPair().getPublicKey(), signed.getSignature(), identity);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }
    }

    // ---- registration and linking

    public void requestVerificationCode(String number, String captcha, String transport) throws IOException {
        // The captcha and transport arguments are ignored here, while the library sends them to
        // the server with the request.
        if (number == null || !number.matches("\\+[1-9][0-9]{6,14}")) throw refused(400, "invalid number " + number);
        server.issueVerificationCode(number);
    }

    public VerifyAccountResponse verifyAccount(String number, String code, String password, int registrationId, int pniRegistrationId)
            throws IOException {
        StandInServer.Account a = server.register(number, code, password, registrationId, pniRegistrationId);
        if (a == null) throw refused(403, "wrong verification code");
        return new VerifyAccountResponse(a.aci, a.pni, a.number, 1);
    }

    public String newProvisioningChannel() {
        return server.newProvisioningChannel();
    }

    public ProvisionMessage awaitProvisionMessage(String uuid, long timeoutMillis) throws IOException, TimeoutException, InterruptedException {
        BlockingQueue<ProvisionMessage> channel = server.provisioningChannel(uuid);
        if (channel == null) throw refused(404, "no provisioning channel " + uuid);
        ProvisionMessage m = channel.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (m == null) throw new TimeoutException("no provision message within " + timeoutMillis + " ms");
        return m;
    }

    public int finishNewDeviceRegistration(String provisioningCode, String deviceName, String password, int registrationId,
                                           int pniRegistrationId) throws IOException {
        int id = server.addDevice(provisioningCode, deviceName, password, registrationId, pniRegistrationId);
        if (id < 0) throw refused(403, "invalid provisioning code");
        return id;
    }

    // ---- usernames

    public byte[] reserveUsername(List<byte[]> hashes) throws IOException {
        String aci = network.account().aci;
        for (byte[] hash : hashes) {
            String key = B64.encodeToString(hash);
            if (!server.usernames.containsKey(key) && (server.reservations.putIfAbsent(key, aci) == null || aci.equals(server.reservations.get(key)))) {
                return hash;
            }
        }
        throw refused(409, "all usernames taken");
    }

    /** Confirms a hash the caller reserved (with a valid proof), sets the username and a new link; returns the link's server id. */
    public UUID confirmUsername(byte[] hash, byte[] proof, byte[] encryptedUsername) throws IOException {
        StandInServer.Account a = network.account();
        String key = B64.encodeToString(hash);
        try {
            Username.verifyProof(proof, hash);
        } catch (BaseUsernameException e) {
            throw refused(403, "invalid username proof");
        }
        if (!a.aci.equals(server.reservations.get(key))) throw refused(409, "username not reserved by this account");
        synchronized (a) {
            server.reservations.remove(key);
            if (a.usernameHash != null) server.usernames.remove(B64.encodeToString(a.usernameHash));
            server.usernames.put(key, a.aci);
            a.usernameHash = hash;
            if (a.usernameLink != null) server.usernameLinks.remove(a.usernameLink);
            a.usernameLink = UUID.randomUUID();
            server.usernameLinks.put(a.usernameLink, encryptedUsername.clone());
            return a.usernameLink;
        }
    }

    public Optional<ServiceId.ACI> getAciByUsernameHash(byte[] hash) throws IOException {
        network.account();
        return Optional.ofNullable(server.usernames.get(B64.encodeToString(hash))).map(ServiceId.ACI::parseOrNull);
    }

    // ---- backups and attachments

    public void uploadBackup(byte[] data) throws IOException {
        network.account().backup = data.clone();
    }

    public byte[] downloadBackup() throws IOException {
        byte[] b = network.account().backup;
        if (b == null) throw refused(404, "no backup");
        return b.clone();
    }

    public void setBackupPublicKey(byte[] key) throws IOException {
        network.account().backupPublicKey = key.clone();
    }

    public byte[] getBackupPublicKey() throws IOException {
        byte[] k = network.account().backupPublicKey;
        if (k == null) throw refused(404, "no backup key");
        return k.clone();
    }

    public void copyMediaToBackup(String cdnKey, String mediaId) throws NonSuccessfulResponseCodeException {
        StandInServer.Account a = network.account();
        server.cdn(cdnKey);
        a.backupMedia.put(mediaId, cdnKey);
    }

    public List<String> listBackupMedia() throws IOException {
        return List.copyOf(network.account().backupMedia.keySet());
    }

    public String uploadAttachment(byte[] data) throws IOException {
        network.account();
        return server.putCdn(data);
    }

    public byte[] downloadAttachment(String cdnKey) throws IOException {
        return server.cdn(cdnKey).clone();
    }
}
