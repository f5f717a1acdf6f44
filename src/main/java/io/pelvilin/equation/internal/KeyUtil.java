package io.pelvilin.equation.internal;

import io.pelvilin.equation.WaveStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.util.Medium;

/**
 * Key generation with libsignal. The instance methods also store what they generate in the
 * WaveStore they were given.
 */
public class KeyUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final WaveStore store;

    public KeyUtil(WaveStore store) {
        this.store = store;
    }

    /**
     * Stores the record under its own random id only when storeIt is set; the record is returned
     * either way.
     */
    public SignedPreKeyRecord generateSignedPreKey(IdentityKeyPair identityKeyPair, boolean storeIt) {
        SignedPreKeyRecord record = generateSignedPreKey(identityKeyPair.getPrivateKey());
        if (storeIt) {
            store.storeSignedPreKey(record.getId(), record);
        }
        return record;
    }

    /**
     * count one-time prekeys with consecutive ids from a random start, each stored in the store.
     */
    public List<PreKeyRecord> generatePreKeys(int count) {
        // start runs from 1 to MAX_VALUE - count, so the last id, start + count - 1, is at most
        // MAX_VALUE - 1. count must be below MAX_VALUE, or nextInt throws.
        int start = 1 + RANDOM.nextInt(Medium.MAX_VALUE - count);
        List<PreKeyRecord> answer = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            PreKeyRecord record = new PreKeyRecord(start + i, Curve.generateKeyPair());
            store.storePreKey(record.getId(), record);
            answer.add(record);
        }
        return answer;
    }

    /**
     * A new signed prekey with a random id, its public key signed with the given identity key.
     */
    public static SignedPreKeyRecord generateSignedPreKey(ECPrivateKey identityKey) {
        ECKeyPair keyPair = Curve.generateKeyPair();
        // The signature covers the serialized public key, so verifying needs that same serialized
        // form.
        byte[] signature = identityKey.calculateSignature(keyPair.getPublicKey().serialize());
        return new SignedPreKeyRecord(randomId(), System.currentTimeMillis(), keyPair, signature);
    }

    public static KyberPreKeyRecord generateKyberPreKey(ECPrivateKey identityKey) {
        KEMKeyPair keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        // Kyber-1024 keys are signed the same way, and their ids come from the same range as
        // signed prekeys.
        byte[] signature = identityKey.calculateSignature(keyPair.getPublicKey().serialize());
        return new KyberPreKeyRecord(randomId(), System.currentTimeMillis(), keyPair, signature);
    }

    public static IdentityKeyPair generateIdentityKeyPair() {
        return IdentityKeyPair.generate();
    }

    /** HMAC-SHA256 of the label under key: how the storage and backup keys derive from the master key. */
    public static byte[] hmacSha256(byte[] key, String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The message is the UTF-8 bytes of the label, and the output is always 32 bytes.
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static int randomId() {
        // Gives ids from 1 to MAX_VALUE - 1; it never returns 0.
        return 1 + RANDOM.nextInt(Medium.MAX_VALUE - 1);
    }
}
