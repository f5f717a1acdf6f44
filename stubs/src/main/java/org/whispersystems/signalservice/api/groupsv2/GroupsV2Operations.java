// Stand-in for the service library's group crypto: group avatars are blobs encrypted with the group secret params.
package org.whispersystems.signalservice.api.groupsv2;

import java.io.IOException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public class GroupsV2Operations {

    /**
     * Both arguments are ignored in this stub, while the service library's constructor keeps the
     * zero-knowledge operations and the group size limit.
     */
    public GroupsV2Operations(ClientZkOperations zk, int maxGroupSize) {
    }

    public GroupOperations forGroup(GroupSecretParams params) {
        return new GroupOperations(new ClientZkGroupCipher(params));
    }

    public static class GroupOperations {

        private final ClientZkGroupCipher cipher;

        GroupOperations(ClientZkGroupCipher cipher) {
            this.cipher = cipher;
        }

        public byte[] encryptAvatar(byte[] avatar) {
            try {
                return cipher.encryptBlob(avatar);
            } catch (VerificationFailedException e) {
                throw new IllegalStateException(e);
            }
        }

        public byte[] decryptAvatar(byte[] encrypted) throws IOException {
            try {
                return cipher.decryptBlob(encrypted);
            } catch (VerificationFailedException e) {
                throw new IOException("group avatar does not decrypt with these group params", e);
            }
        }
    }
}
