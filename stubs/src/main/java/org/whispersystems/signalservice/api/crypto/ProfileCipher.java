// Stand-in for the service library's profile cipher: AES-256-GCM with the profile key, strings zero-padded to a target length.
package org.whispersystems.signalservice.api.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;

public class ProfileCipher {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] key;

    public ProfileCipher(ProfileKey key) {
        this.key = key.serialize();
    }

    /**
     * Rounds the UTF-8 byte length up to a multiple of 64, with 64 as the minimum, so 70 bytes
     * give 128; the library chooses between a few fixed padded lengths instead.
     */
    public static int getTargetNameLength(String name) {
        return paddedLength(name, 64);
    }

    public static int getTargetAboutLength(String about) {
        return paddedLength(about, 128);
    }

    private static int paddedLength(String s, int block) {
        int n = s.getBytes(StandardCharsets.UTF_8).length;
        return Math.max(1, (n + block - 1) / block) * block;
    }

    public byte[] encryptString(String value, int paddedLength) {
        byte[] plain = value.getBytes(StandardCharsets.UTF_8);
        return encrypt(Arrays.copyOf(plain, Math.max(paddedLength, plain.length)));
    }

    public String decryptString(byte[] encrypted) throws IOException {
        byte[] plain = decrypt(encrypted);
        int n = plain.length;
        while (n > 0 && plain[n - 1] == 0) n--;
        return new String(plain, 0, n, StandardCharsets.UTF_8);
    }

    public byte[] encrypt(byte[] plain) {
        return seal(key, plain);
    }

    public byte[] decrypt(byte[] encrypted) throws IOException {
        try {
            return open(key, encrypted);
        } catch (GeneralSecurityException e) {
            throw new IOException("profile data does not decrypt with this key", e);
        }
    }

    /** AES-256-GCM: random 12-byte nonce, then ciphertext and tag. */
    public static byte[] seal(byte[] key, byte[] plain) {
        try {
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] out = Arrays.copyOf(nonce, 12 + plain.length + 16);
            c.doFinal(plain, 0, plain.length, out, 12);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] open(byte[] key, byte[] sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.length < 28) throw new GeneralSecurityException("too short");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return c.doFinal(sealed, 12, sealed.length - 12);
    }
}
