package io.pelvilin.equation;

import com.gluonhq.snl.NetworkAPI;
import io.pelvilin.clientdata.keyvalue.UsernameLink;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;

/**
 * Usernames on the server: only their hashes and the encrypted username of a link leave the
 * device. Failures are unchecked: the callers declare nothing.
 */
public class UsernameService {

    private static final Logger LOG = Logger.getLogger(UsernameService.class.getName());
    /** Discriminator digits tried for a nickname. */
    static final int MIN_DIGITS = 3, MAX_DIGITS = 32;

    private final PushServiceSocket socket;

    public UsernameService(NetworkAPI networkAPI) {
        this.socket = new PushServiceSocket(networkAPI);
    }

    /** Reserves the first free candidate for the nickname, e.g. "alice.42", and returns it. */
    public Username generateUsername(String nick) {
        try {
            // The limits are passed through as they stand. The server then sees only the
            // candidates' hashes.
            List<Username> candidates = Username.candidatesFrom(nick, MIN_DIGITS, MAX_DIGITS);
            // The server answers with the single hash it reserved.
            byte[] reserved = socket.reserveUsername(candidates.stream().map(Username::getHash).toList());
            // Byte arrays compare by identity, so the hash is mapped back to its candidate by
            // content.
            Username answer = candidates.stream().filter(u -> Arrays.equals(u.getHash(), reserved)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("The server reserved a hash that was not asked for"));
            LOG.info("Reserved " + answer.getUsername());
            return answer;
        } catch (BaseUsernameException ex) {
            // An unusable nickname becomes an IllegalArgumentException; network failures become
            // UncheckedIOException.
            throw new IllegalArgumentException("Not a valid nickname: " + nick, ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Confirms the reserved username with a proof and gives it a fresh link (entropy, server id, colour 0). */
    public UsernameLink confirmUsername(Username username) {
        try {
            Username.UsernameLink link = username.generateLink();
            // The server gets the hash, the proof and the encrypted username, and returns the
            // link's server id.
            UUID serverId = socket.confirmUsername(username.getHash(), username.generateProof(), link.getEncryptedUsername());
            // The link starts with colour 0.
            return new UsernameLink(link.getEntropy(), serverId, 0);
        } catch (BaseUsernameException ex) {
            throw new IllegalArgumentException(ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The ACI of the account with this username, or null when there is none. */
    public String getAciByUsername(String name) {
        try {
            return socket.getAciByUsernameHash(Username.hash(name)).map(ServiceId::toString).orElse(null);
        } catch (BaseUsernameException ex) {
            // An invalid username is logged and treated like an unknown one: null, no exception.
            LOG.info("Not a valid username: " + name);
            return null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
