// Stand-in for the service library's storage service key, from which the manifest and record keys derive.
package org.whispersystems.signalservice.api.storage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StorageKey {

    private final byte[] key;

    public StorageKey(byte[] key) {
        this.key = key.clone();
    }

    public byte[] serialize() {
        return key.clone();
    }

    /** HMAC-SHA256 of the label under this key: the AES key of one manifest version or one record. */
    public byte[] derive(String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
