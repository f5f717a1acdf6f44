// Stand-in for the service library's stream that decrypts what ProfileCipher.encrypt wrote (e.g. a profile avatar).
package org.whispersystems.signalservice.api.crypto;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;

public class ProfileCipherInputStream extends FilterInputStream {

    /**
     * This decrypts all input at once, whereas the real stream decrypts as it is read.
     */
    public ProfileCipherInputStream(InputStream in, ProfileKey key) throws IOException {
        super(new ByteArrayInputStream(decrypt(in, key)));
    }

    private static byte[] decrypt(InputStream in, ProfileKey key) throws IOException {
        try (in) {
            return new ProfileCipher(key).decrypt(in.readAllBytes());
        }
    }
}
