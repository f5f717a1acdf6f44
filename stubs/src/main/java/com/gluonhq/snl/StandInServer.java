// Stand-in for the Signal server: the one in-memory state of the JVM that every stand-in service works on.
package com.gluonhq.snl;

import java.util.*;
import java.util.concurrent.*;
import org.signal.libsignal.metadata.certificate.ServerCertificate;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.zkgroup.ServerSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceIdType;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.push.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;

public final class StandInServer {

    private static final StandInServer INSTANCE = new StandInServer();

    public static StandInServer get() {
        return INSTANCE;
    }

    public static final class Device {
        public final int id, registrationId, pniRegistrationId;
        public final String name, password;
        public final long created = System.currentTimeMillis();
        public volatile long lastSeen = created;
        public volatile String capabilities = "{}";
        public final Map<ServiceIdType, SignedPreKeyRecord> signedPreKeys = new EnumMap<>(ServiceIdType.class);
        public final Map<ServiceIdType, Deque<PreKeyRecord>> preKeys = new EnumMap<>(ServiceIdType.class);

        Device(int id, String name, String password, int registrationId, int pniRegistrationId) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.registrationId = registrationId;
            this.pniRegistrationId = pniRegistrationId;
        }
    }

    public static final class Account {
        public final String aci, pni, number;
        public final Map<Integer, Device> devices = new ConcurrentSkipListMap<>();
        public final Map<ServiceIdType, IdentityKey> identityKeys = new EnumMap<>(ServiceIdType.class);
        public final Map<String, SignalServiceProfile> profiles = new ConcurrentHashMap<>();
        public byte[] commitment, usernameHash, storageManifest, backup, backupPublicKey;
        public String avatar;
        public UUID usernameLink;
        public long storageVersion;
        public final Map<String, byte[]> storageRecords = new HashMap<>();
        public final Map<String, String> backupMedia = new ConcurrentHashMap<>();

        Account(String aci, String pni, String number) {
            this.aci = aci;
            this.pni = pni;
            this.number = number;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>(), deviceCodes = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<Envelope>> queues = new ConcurrentHashMap<>();
    private final Map<String, List<Envelope>> sent = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<ProvisionMessage>> channels = new ConcurrentHashMap<>();
    private final Map<String, byte[]> cdn = new ConcurrentHashMap<>();
    private final Map<String, Object> remoteConfig = new ConcurrentHashMap<>();
    public final Map<String, DecryptedGroup> groups = new ConcurrentHashMap<>();
    public final Map<String, String> usernames = new ConcurrentHashMap<>(), reservations = new ConcurrentHashMap<>();
    public final Map<UUID, byte[]> usernameLinks = new ConcurrentHashMap<>();
    public final ServerSecretParams zkParams = ServerSecretParams.generate();
    private final ECKeyPair trustRoot = Curve.generateKeyPair();
    public final ECKeyPair serverKey = Curve.generateKeyPair();
    public final ServerCertificate serverCertificate = new ServerCertificate(trustRoot.getPrivateKey(), 1, serverKey.getPublicKey());
    private final Random random = new Random();

    /** The account with this aci or pni (with or without "PNI:" prefix), or null. */
    public Account account(String serviceId) {
        if (serviceId == null) return null;
        String id = serviceId.startsWith("PNI:") ? serviceId.substring(4) : serviceId;
        Account a = accounts.get(id);
        return a != null ? a : accounts.values().stream().filter(x -> x.pni.equals(id)).findFirst().orElse(null);
    }

    public Account auth(CredentialsProvider c) throws AuthorizationFailedException {
        return auth(c.getAci() == null ? null : c.getAci().toString(), c.getDeviceId(), c.getPassword(), true);
    }

    /** The account whose device deviceId has this password; seen: mark that device as seen now. */
    public Account auth(String aci, int deviceId, String password, boolean seen) throws AuthorizationFailedException {
        Account a = aci == null ? null : accounts.get(aci);
        Device d = a == null ? null : a.devices.get(deviceId);
        if (d == null || !d.password.equals(password)) throw new AuthorizationFailedException("unknown account, device or wrong password");
        if (seen) d.lastSeen = System.currentTimeMillis();
        return a;
    }

    public void issueVerificationCode(String number) {
        codes.put(number, String.format("%06d", random.nextInt(1_000_000)));
    }

    public String getVerificationCode(String number) {
        return codes.get(number);
    }

    /** Registers the number (keeping aci/pni of an earlier registration, dropping its devices); device 1 gets the password. */
    public synchronized Account register(String number, String code, String password, int regId, int pniRegId) {
        if (code == null || !code.equals(codes.get(number))) return null;
        codes.remove(number);
        Account a = accounts.values().stream().filter(x -> x.number.equals(number)).findFirst().orElse(null);
        if (a == null) {
            a = new Account(UUID.randomUUID().toString(), UUID.randomUUID().toString(), number);
            accounts.put(a.aci, a);
        }
        a.devices.clear();
        a.devices.put(1, new Device(1, null, password, regId, pniRegId));
        return a;
    }

    public String newDeviceCode(String aci) {
        String code = UUID.randomUUID().toString();
        deviceCodes.put(code, aci);
        return code;
    }

    public synchronized int addDevice(String deviceCode, String name, String password, int regId, int pniRegId) {
        Account a = deviceCode == null ? null : accounts.get(deviceCodes.getOrDefault(deviceCode, ""));
        if (a == null) return -1;
        deviceCodes.remove(deviceCode);
        int id = a.devices.keySet().stream().mapToInt(i -> i).max().orElse(0) + 1;
        a.devices.put(id, new Device(id, name, password, regId, pniRegId));
        return id;
    }

    public void enqueue(String serviceId, int deviceId, Envelope e) {
        Account a = account(serviceId);
        queue(a == null ? serviceId : a.aci, deviceId).add(e);
        sent.computeIfAbsent(serviceId, k -> new CopyOnWriteArrayList<>()).add(e);
    }

    public List<Envelope> sentTo(String serviceId) {
        return List.copyOf(sent.getOrDefault(serviceId, List.of()));
    }

    public BlockingQueue<Envelope> queue(String aci, int deviceId) {
        return queues.computeIfAbsent(aci + "." + deviceId, k -> new LinkedBlockingQueue<>());
    }

    public String newProvisioningChannel() {
        String uuid = UUID.randomUUID().toString();
        channels.put(uuid, new LinkedBlockingQueue<>());
        return uuid;
    }

    public BlockingQueue<ProvisionMessage> provisioningChannel(String uuid) {
        return channels.get(uuid);
    }

    public void sendProvisionMessage(String provisioningUuid, ProvisionMessage m) {
        BlockingQueue<ProvisionMessage> q = channels.get(provisioningUuid);
        if (q == null) throw new IllegalArgumentException("no provisioning channel " + provisioningUuid);
        q.add(m);
    }

    public String putCdn(byte[] data) {
        String key = UUID.randomUUID().toString();
        cdn.put(key, data.clone());
        return key;
    }

    /** The stored bytes (not a copy); NonSuccessfulResponseCodeException 404 when there are none. */
    public byte[] cdn(String key) throws NonSuccessfulResponseCodeException {
        byte[] data = key == null ? null : cdn.get(key);
        if (data == null) throw new NonSuccessfulResponseCodeException(404, "no such object " + key);
        return data;
    }

    public Map<String, Object> remoteConfig() {
        return Map.copyOf(remoteConfig);
    }
}
