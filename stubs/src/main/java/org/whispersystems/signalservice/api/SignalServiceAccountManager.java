// Stand-in for the service library's account manager: account, devices, keys, profile credentials and storage service.
package org.whispersystems.signalservice.api;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.StandInServer;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedDeque;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.profiles.*;
import org.whispersystems.signalservice.api.crypto.ProfileCipher;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Api;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Operations;
import org.whispersystems.signalservice.api.messages.multidevice.DeviceInfo;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.ServiceIdType;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.push.exceptions.PushNetworkException;
import org.whispersystems.signalservice.api.storage.*;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;
import org.whispersystems.signalservice.internal.push.WhoAmIResponse;
import org.whispersystems.signalservice.internal.storage.protos.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.protos.StorageRecord;

public class SignalServiceAccountManager {

    private final NetworkAPI network;
    private final StandInServer server = StandInServer.get();

    /**
     * Only the network is kept. The configuration, credentials, user agent, group operations,
     * retry flag and QUIC flag are ignored, while the real manager builds its server connections
     * from them.
     */
    public SignalServiceAccountManager(SignalServiceConfiguration config, CredentialsProvider credentials, String userAgent,
                                       GroupsV2Operations groupsV2Operations, boolean automaticNetworkRetry, NetworkAPI network, boolean useQuic) {
        this.network = network;
    }

    /** A real libsignal sender certificate for this device, issued by the stand-in server's key (valid one day). */
    public byte[] getSenderCertificate() throws IOException {
        StandInServer.Account a = network.account();
        IdentityKey key = a.identityKeys.get(ServiceIdType.ACI);
        if (key == null) throw new NonSuccessfulResponseCodeException(404, "no identity key published");
        return server.serverCertificate.issue(server.serverKey.getPrivateKey(), a.aci, Optional.of(a.number),
                network.getCredentials().getDeviceId(), key.getPublicKey(), System.currentTimeMillis() + 86_400_000L).getSerialized();
    }

    public Map<String, Object> getRemoteConfig() throws IOException {
        network.account();
        return server.remoteConfig();
    }

    public WhoAmIResponse getWhoAmI() throws IOException {
        StandInServer.Account a = network.account();
        return new WhoAmIResponse(a.aci, a.pni, a.number);
    }

    public List<DeviceInfo> getDevices() throws IOException {
        return network.account().devices.values().stream()
                .map(d -> new DeviceInfo(d.id, d.name, d.created, d.lastSeen)).toList();
    }

    public void setPreKeys(ServiceIdType type, IdentityKey identityKey, SignedPreKeyRecord signedPreKey, List<PreKeyRecord> preKeys) throws IOException {
        StandInServer.Account a = network.account();
        StandInServer.Device d = a.devices.get(network.getCredentials().getDeviceId());
        a.identityKeys.put(type, identityKey);
        if (signedPreKey != null) d.signedPreKeys.put(type, signedPreKey);
        if (preKeys != null) d.preKeys.put(type, new ConcurrentLinkedDeque<>(preKeys));
    }

    /** A real expiring credential, issued against the commitment the target last wrote; empty if it wrote none. */
    public Optional<ExpiringProfileKeyCredential> resolveProfileKeyCredential(ServiceId.ACI aci, ProfileKey profileKey, Locale locale)
            throws NonSuccessfulResponseCodeException, PushNetworkException {
        network.account();
        StandInServer.Account target = server.account(aci.toString());
        if (target == null) throw new NonSuccessfulResponseCodeException(404, "unknown account " + aci);
        if (target.commitment == null) return Optional.empty();
        try {
            ClientZkProfileOperations client = new ClientZkProfileOperations(server.zkParams.getPublicParams());
            ProfileKeyCredentialRequestContext context = client.createProfileKeyCredentialRequestContext(aci.getLibSignalAci(), profileKey);
            ExpiringProfileKeyCredentialResponse response = new ServerZkProfileOperations(server.zkParams).issueExpiringProfileKeyCredential(
                    context.getRequest(), aci.getLibSignalAci(), new ProfileKeyCommitment(target.commitment),
                    Instant.now().truncatedTo(ChronoUnit.DAYS).plus(7, ChronoUnit.DAYS));
            return Optional.of(client.receiveExpiringProfileKeyCredential(context, response));
        } catch (VerificationFailedException | InvalidInputException e) {
            throw new NonSuccessfulResponseCodeException(403, "profile key does not match the profile commitment");
        }
    }

    public GroupsV2Api getGroupsV2Api() {
        return new GroupsV2Api(network);
    }

    public Optional<SignalStorageManifest> getStorageManifest(StorageKey key) throws IOException, InvalidKeyException {
        StandInServer.Account a = network.account();
        synchronized (a) {
            return a.storageManifest == null ? Optional.empty() : Optional.of(manifest(key, a));
        }
    }

    public List<SignalStorageRecord> readStorageRecords(StorageKey key, List<StorageId> ids) throws IOException, InvalidKeyException {
        StandInServer.Account a = network.account();
        List<SignalStorageRecord> records = new ArrayList<>();
        synchronized (a) {
            for (StorageId id : ids) {
                byte[] sealed = a.storageRecords.get(itemLabel(id));
                if (sealed != null) records.add(new SignalStorageRecord(id, StorageRecord.parseFrom(open(key, itemLabel(id), sealed))));
            }
        }
        return records;
    }

    /** Writes manifest version current+1 with the inserted and deleted records; on a version conflict returns the current manifest. */
    public Optional<SignalStorageManifest> writeStorageRecords(StorageKey key, SignalStorageManifest manifest, List<SignalStorageRecord> inserts,
                                                               List<StorageId> deletes) throws IOException, InvalidKeyException {
        StandInServer.Account a = network.account();
        synchronized (a) {
            SignalStorageManifest current = a.storageManifest == null ? new SignalStorageManifest(0, List.of()) : manifest(key, a);
            if (manifest.getVersion() != current.getVersion() + 1) return Optional.of(current);
            deletes.forEach(id -> a.storageRecords.remove(itemLabel(id)));
            for (SignalStorageRecord r : inserts) {
                a.storageRecords.put(itemLabel(r.getId()), ProfileCipher.seal(key.derive(itemLabel(r.getId())), r.toProto().toByteArray()));
            }
            a.storageManifest = ProfileCipher.seal(key.derive("Manifest_" + manifest.getVersion()), manifest.toProto().toByteArray());
            a.storageVersion = manifest.getVersion();
            return Optional.empty();
        }
    }

    private static String itemLabel(StorageId id) {
        return "Item_" + Base64.getEncoder().encodeToString(id.getRaw());
    }

    private static SignalStorageManifest manifest(StorageKey key, StandInServer.Account a) throws IOException, InvalidKeyException {
        String label = "Manifest_" + a.storageVersion;
        return SignalStorageManifest.fromProto(ManifestRecord.parseFrom(open(key, label, a.storageManifest)));
    }

    private static byte[] open(StorageKey key, String label, byte[] sealed) throws InvalidKeyException {
        try {
            return ProfileCipher.open(key.derive(label), sealed);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("storage data does not decrypt with this storage key", e);
        }
    }
}
