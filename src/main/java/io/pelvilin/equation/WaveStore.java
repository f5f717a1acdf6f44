/*
 * Implements the libsignal account data store for one of the account's two identities, with type
 * choosing both the ACI or PNI account values and the prefix of every protocol store name. The
 * local identity key pair and registration id are read lazily from the account values and cached
 * under the instance lock until reinitialize() clears them. Remote identity keys go through the
 * identity data. Prekeys, signed prekeys, Kyber prekeys, sessions and sender keys are kept as
 * serialized records in the protocol data, keyed by the decimal id or by "name.deviceId". The
 * private helpers get, load, loadAll and contains parse stored bytes through a Parser and turn a
 * parse failure into IllegalStateException. Code that writes new identity keys or registration ids
 * into the account must call reinitialize() afterwards, or the cached values stay in use.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.keys.ProtocolData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * The protocol store of one identity (ACI or PNI) of the account, kept in the SQLite store: the
 * identity key pair and registration id come from the account values, the remote identities from
 * the identity data, everything else from the protocol data under store names prefixed with the
 * type.
 */
public class WaveStore implements SignalServiceAccountDataStore {

    public enum Type { ACI, PNI }

    private final Type type;
    private final SqliteStorageBean bean;
    private final String prekeys, signedPrekeys, kyberPrekeys, sessions, senderKeys;

    /**
     * Loaded from the account values on first use; reinitialize() drops them after new ids or
     * keys were written.
     */
    private IdentityKeyPair identityKeyPair;
    /**
     * Boxed so that null means not loaded yet. A missing account value is not cached, so it is
     * looked up again on the next call.
     */
    private Integer registrationId;

    public WaveStore(Type type, SqliteStorageBean bean) {
        this.type = type;
        this.bean = bean;
        // An enum's toString is its constant name, so type ACI gives "ACI.prekey" and PNI gives
        // "PNI.prekey". This keeps the records of the two identities apart in the shared protocol
        // data.
        this.prekeys = type + ".prekey";
        this.signedPrekeys = type + ".signedprekey";
        this.kyberPrekeys = type + ".kyberprekey";
        this.sessions = type + ".session";
        this.senderKeys = type + ".senderkey";
    }

    /**
     * Reads the account values on every call, so a provider taken before registration or linking
     * sees the account stored later.
     */
    public CredentialsProvider getCredentialsProvider() {
        return new CredentialsProvider() {
            @Override
            public ServiceId.ACI getAci() {
                return bean.account().getAci();
            }

            @Override
            public ServiceId.PNI getPni() {
                return bean.account().getPni();
            }

            @Override
            public String getE164() {
                return bean.account().getE164();
            }

            @Override
            public int getDeviceId() {
                return bean.account().getDeviceId();
            }

            @Override
            public String getPassword() {
                return bean.account().getServicePassword();
            }
        };
    }

    public boolean isInitialized() {
        // Only the ACI is checked; an account that has an ACI but no PNI still counts as
        // initialized.
        return bean.account().getAci() != null;
    }

    /**
     * Accepts the PNI as a plain UUID or with a "PNI:" prefix.
     */
    public void setPni(String pni) {
        // For example, "PNI:" followed by a UUID loses its first four characters. Text that is not
        // a UUID makes UUID.fromString throw IllegalArgumentException.
        bean.account().setPni(new ServiceId.PNI(UUID.fromString(pni.startsWith("PNI:") ? pni.substring(4) : pni)));
    }

    public ServiceId getServiceId() {
        return type == Type.ACI ? bean.account().getAci() : bean.account().getPni();
    }

    public String getMyUuid() {
        // For ACI this is the bare UUID text. For PNI it is the PNI object's own toString, not its
        // uuid().
        return type == Type.ACI ? bean.account().getAci().uuid().toString() : bean.account().getPni().toString();
    }

    /**
     * Synchronized like the two getters, so a getter never sees one field cleared and the other
     * not. The next getter call reloads both from the account values.
     */
    public synchronized void reinitialize() {
        identityKeyPair = null;
        registrationId = null;
    }

    // IdentityKeyStore

    @Override
    public synchronized IdentityKeyPair getIdentityKeyPair() {
        if (identityKeyPair == null) {
            byte[] pub = type == Type.ACI ? bean.account().getAciIdentityPublicKey() : bean.account().getPniIdentityPublicKey();
            byte[] priv = type == Type.ACI ? bean.account().getAciIdentityPrivateKey() : bean.account().getPniIdentityPrivateKey();
            // Nothing is cached when either half is missing, so a later call picks up keys stored
            // after this one.
            if (pub == null || priv == null) {
                return null;
            }
            try {
                identityKeyPair = new IdentityKeyPair(new IdentityKey(pub), new ECPrivateKey(priv));
            } catch (InvalidKeyException ex) {
                // A stored key that does not parse is reported unchecked, because the interface
                // method declares no exception.
                throw new IllegalStateException("Stored " + type + " identity key is invalid", ex);
            }
        }
        return identityKeyPair;
    }

    @Override
    public synchronized int getLocalRegistrationId() {
        if (registrationId == null) {
            String id = type == Type.ACI ? bean.account().getRegistrationId() : bean.account().getPniRegistrationId();
            if (id == null) {
                // 0 is returned while no id is stored, and it is not cached.
                return 0;
            }
            // The id is stored as text, so a non-numeric value throws NumberFormatException here.
            registrationId = Integer.valueOf(id);
        }
        return registrationId;
    }

    /**
     * Returns true when an earlier, different key was replaced.
     */
    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        // Traced cases: with no old key the new one is stored and false is returned; with the same
        // key nothing is written and false is returned; with a different key it is overwritten and
        // true is returned.
        IdentityKey old = getIdentity(address);
        if (identityKey.equals(old)) {
            return false;
        }
        bean.getIdentityData().store(address, identityKey);
        return old != null;
    }

    /**
     * Trust on first use: an unknown identity is trusted, a changed one only for receiving.
     */
    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        IdentityKey known = getIdentity(address);
        // For example, with K1 stored and K2 offered, SENDING gives false and RECEIVING gives
        // true. With nothing stored, either direction gives true.
        return known == null || known.equals(identityKey) || direction == Direction.RECEIVING;
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        IdentityStoreRecord record = bean.getIdentityData().findByAddress(address);
        return record == null ? null : record.identityKey();
    }

    // PreKeyStore

    @Override
    public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        // load turns an absent record into InvalidKeyIdException, as the interface requires. An
        // unparsable record instead throws IllegalStateException from get.
        return load(prekeys, id, PreKeyRecord::new);
    }

    @Override
    public void storePreKey(int id, PreKeyRecord record) {
        data().put(prekeys, String.valueOf(id), record.serialize());
    }

    @Override
    public boolean containsPreKey(int id) {
        return contains(prekeys, id);
    }

    @Override
    public void removePreKey(int id) {
        data().delete(prekeys, String.valueOf(id));
    }

    // SignedPreKeyStore

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        return load(signedPrekeys, id, SignedPreKeyRecord::new);
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        return loadAll(signedPrekeys, SignedPreKeyRecord::new);
    }

    @Override
    public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
        data().put(signedPrekeys, String.valueOf(id), record.serialize());
    }

    @Override
    public boolean containsSignedPreKey(int id) {
        return contains(signedPrekeys, id);
    }

    @Override
    public void removeSignedPreKey(int id) {
        data().delete(signedPrekeys, String.valueOf(id));
    }

    // KyberPreKeyStore

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        return load(kyberPrekeys, id, KyberPreKeyRecord::new);
    }

    @Override
    public List<KyberPreKeyRecord> loadKyberPreKeys() {
        return loadAll(kyberPrekeys, KyberPreKeyRecord::new);
    }

    @Override
    public void storeKyberPreKey(int id, KyberPreKeyRecord record) {
        data().put(kyberPrekeys, String.valueOf(id), record.serialize());
    }

    @Override
    public boolean containsKyberPreKey(int id) {
        return contains(kyberPrekeys, id);
    }

    /**
     * Kyber prekeys are used once: a used one is removed.
     */
    @Override
    public void markKyberPreKeyUsed(int id) {
        data().delete(kyberPrekeys, String.valueOf(id));
    }

    // SessionStore, keyed by "name.deviceId"

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        // Returns null when no session is stored, not an empty record. containsSession and
        // archiveSession rely on that null.
        return get(sessions, key(address), SessionRecord::new);
    }

    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        List<SessionRecord> answer = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            // Addresses are checked in order, and the first one without a session aborts the whole
            // call. The result lists records in the order of the addresses.
            SessionRecord record = loadSession(address);
            if (record == null) {
                throw new NoSessionException("No session for " + address);
            }
            answer.add(record);
        }
        return answer;
    }

    /**
     * The device ids other than 1 that have a stored session for this name.
     */
    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        List<Integer> answer = new ArrayList<>();
        // Keys are listed with the name plus a dot. The device id is the text after the last dot,
        // so a name that itself contains dots still works: "a.b.3" gives 3.
        for (String key : data().keys(sessions, name + ".")) {
            // A key whose last part is not a number throws NumberFormatException.
            int deviceId = Integer.parseInt(key.substring(key.lastIndexOf('.') + 1));
            if (deviceId != 1) {
                answer.add(deviceId);
            }
        }
        return answer;
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        data().put(sessions, key(address), record.serialize());
    }

    /**
     * Only a session with a current sender chain counts; an archived one does not.
     */
    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        // A stored record whose current state was archived has no sender chain, so it reports
        // false here even though loadSession returns it.
        return record != null && record.hasSenderChain();
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        data().delete(sessions, key(address));
    }

    @Override
    public void deleteAllSessions(String name) {
        // Uses the same key listing as getSubDeviceSessions. Device 1 is included here, and each
        // listed key is deleted one by one.
        for (String key : data().keys(sessions, name + ".")) {
            data().delete(sessions, key);
        }
    }

    /**
     * Moves the current state of the session with this address to the previous states, so the next
     * message starts a new session.
     */
    public void archiveSession(SignalProtocolAddress address) {
        // Does nothing when no session is stored. The record is loaded, changed and written back,
        // so the previous states are kept.
        SessionRecord record = loadSession(address);
        if (record != null) {
            record.archiveCurrentState();
            storeSession(address, record);
        }
    }

    // SenderKeyStore, keyed by "name.deviceId.distributionId"

    @Override
    public void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        // For example, sender "abc" on device 1 with a distribution id gives "abc.1." followed by
        // the UUID text.
        data().put(senderKeys, key(sender) + "." + distributionId, record.serialize());
    }

    @Override
    public SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        return get(senderKeys, key(sender) + "." + distributionId, SenderKeyRecord::new);
    }

    private static String key(SignalProtocolAddress address) {
        // For example, name "abc" with device id 2 gives "abc.2". Session and sender key keys are
        // both built on this form.
        return address.getName() + "." + address.getDeviceId();
    }

    private ProtocolData data() {
        return bean.getProtocolData();
    }

    private interface Parser<T> {
        /**
         * A parser separate from java.util.function.Function, because the record constructors
         * throw the checked InvalidMessageException.
         */
        T parse(byte[] serialized) throws InvalidMessageException;
    }

    /** The stored record, or null when there is none. */
    private <T> T get(String store, String key, Parser<T> parser) {
        byte[] b = data().get(store, key);
        try {
            // Absent bytes give null without calling the parser.
            return b == null ? null : parser.parse(b);
        } catch (InvalidMessageException ex) {
            // Corrupt stored bytes surface as an unchecked error, not as a missing record.
            throw new IllegalStateException(ex);
        }
    }

    private <T> T load(String store, int id, Parser<T> parser) throws InvalidKeyIdException {
        T record = get(store, String.valueOf(id), parser);
        if (record == null) {
            throw new InvalidKeyIdException("No " + store + " " + id);
        }
        return record;
    }

    private <T> List<T> loadAll(String store, Parser<T> parser) {
        // The empty text lists every key of the store. Each record is parsed, so one corrupt
        // record fails the whole list, and toList returns an unmodifiable list.
        return data().keys(store, "").stream().map(k -> get(store, k, parser)).toList();
    }

    private boolean contains(String store, int id) {
        // Checks only that bytes exist, without parsing them, so a corrupt record still counts as
        // present.
        return data().get(store, String.valueOf(id)) != null;
    }
}
