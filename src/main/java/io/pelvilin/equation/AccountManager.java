/*
 * Holds the service socket and makes the one account request built here. registerCapabilities
 * authenticates with HTTP Basic from the credentials, PUTs the CAPABILITIES JSON through the
 * NetworkAPI and turns a 401 into AuthorizationFailedException. The socket is created once in the
 * constructor over the same NetworkAPI and handed out for other calls. getAuthorization wraps
 * group secret params in an authorization string.
 */
package io.pelvilin.equation;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.Response;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2AuthorizationString;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;

/**
 * The account calls that go straight to the service socket: capabilities, group authorization,
 * and the socket itself for profiles, prekeys and avatars.
 */
public class AccountManager {

    /** The capabilities this client announces for its device. */
    static final String CAPABILITIES = "{\"capabilities\":{\"storage\":true,\"deleteSync\":true,\"versionedExpirationTimer\":true}}";

    /**
     * Read afresh on each capabilities request for the ACI, the device id and the password.
     */
    private final CredentialsProvider credentials;
    private final NetworkAPI networkAPI;
    private final PushServiceSocket socket;

    public AccountManager(SignalServiceConfiguration configuration, CredentialsProvider credentials, NetworkAPI networkAPI) {
        this.credentials = credentials;
        this.networkAPI = networkAPI;
        this.socket = new PushServiceSocket(networkAPI);
    }

    public PushServiceSocket getSocket() {
        return socket;
    }

    /**
     * Announces the capabilities of this device and returns the server's answer: the status code and
     * the capabilities it stored.
     */
    public String registerCapabilities() throws IOException {
        // Device 1 logs in with the bare ACI, and other devices append a dot and their id.
        // Example: device 3 of ACI a gives a.3.
        String user = credentials.getAci() + (credentials.getDeviceId() == 1 ? "" : "." + credentials.getDeviceId());
        // Basic auth: user and password joined by a colon, taken as UTF-8 bytes and Base64
        // encoded.
        String auth = Base64.getEncoder().encodeToString((user + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8));
        byte[] body = CAPABILITIES.getBytes(StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://chat.signal.org/v1/accounts/attributes"))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        Response response = networkAPI.sendRequest(request, body);
        // Only 401 throws; every other status, errors included, comes back in the returned string
        // for the caller to check.
        if (response.getStatusCode() == 401) {
            throw new AuthorizationFailedException("Capabilities refused: not authorized");
        }
        // Example result: 200 followed by a space and the body text; with no body, just 200.
        return response.getStatusCode() + (response.body() == null ? "" : " " + response.body().string());
    }

    public GroupsV2AuthorizationString getAuthorization(GroupSecretParams groupSecretParams) {
        return new GroupsV2AuthorizationString(groupSecretParams);
    }
}
