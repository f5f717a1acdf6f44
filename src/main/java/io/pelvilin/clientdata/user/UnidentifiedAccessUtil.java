/*
 * Builds the access pair for sealed-sender sends. A process-wide sender certificate must be set
 * first. getUnidentifiedAccessPair then picks the recipient's access key by SealedSenderMode and
 * derives the own key through accessKey.
 */
package io.pelvilin.clientdata.user;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

/** Sealed-sender access: the sender certificate of this device and the access keys derived from profile keys. */
public final class UnidentifiedAccessUtil {

    /**
     * volatile, so a certificate set on one thread is seen by senders on others; null until
     * setSenderCertificate is called.
     */
    private static volatile byte[] senderCertificate;

    private UnidentifiedAccessUtil() {
    }

    public static void setSenderCertificate(byte[] certificate) {
        senderCertificate = certificate;
    }

    /** Null when the recipient disabled sealed sender. */
    public static UnidentifiedAccessPair getUnidentifiedAccessPair(SealedSenderMode mode, byte[] theirProfileKey, byte[] ownProfileKey)
            throws InvalidCertificateException, InvalidInputException {
        // The certificate check comes before the mode check, so without a certificate even a
        // DISABLED recipient makes this throw.
        if (senderCertificate == null) {
            throw new InvalidCertificateException("No sender certificate");
        }
        if (mode == SealedSenderMode.DISABLED) {
            return null;
        }
        // UNRESTRICTED gives a fresh 16-byte array instead of a derived key; UNKNOWN and ENABLED
        // both derive it from theirProfileKey.
        byte[] target = mode == SealedSenderMode.UNRESTRICTED ? new byte[16] : accessKey(theirProfileKey);
        return new UnidentifiedAccessPair(target, accessKey(ownProfileKey));
    }

    /** The first 16 bytes of AES-GCM(profileKey, zero nonce, 16 zero bytes); zeros without a profile key. */
    static byte[] accessKey(byte[] profileKey) throws InvalidInputException {
        if (profileKey == null) {
            return new byte[16];
        }
        // ProfileKey may throw InvalidInputException for bytes it cannot take, and that exception
        // propagates; its serialized form is the AES key.
        byte[] key = new ProfileKey(profileKey).serialize();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
            // GCM output is the 16-byte ciphertext followed by the 128-bit tag, 32 bytes in all;
            // copyOf keeps only the ciphertext.
            byte[] out = cipher.doFinal(new byte[16]);
            return java.util.Arrays.copyOf(out, 16);
        } catch (GeneralSecurityException e) {
            // AES/GCM/NoPadding is a transformation every Java platform must support, so a failure
            // here is rethrown as an unchecked state error.
            throw new IllegalStateException(e);
        }
    }
}
