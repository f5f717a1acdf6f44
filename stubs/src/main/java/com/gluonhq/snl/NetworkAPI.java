// Stand-in for the network layer: hands every service the credentials and routes plain requests to the stand-in server.
package com.gluonhq.snl;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;

public class NetworkAPI {

    private final CredentialsProvider credentials;

    public NetworkAPI(SignalServiceConfiguration config, CredentialsProvider credentials) {
        this.credentials = credentials;
    }

    public CredentialsProvider getCredentials() {
        return credentials;
    }

    /** The account of the current credentials; AuthorizationFailedException when they match none. */
    public StandInServer.Account account() throws AuthorizationFailedException {
        return StandInServer.get().auth(credentials);
    }

    public Response sendRequest(HttpRequest req, byte[] body) throws IOException {
        StandInServer.Account a;
        int device;
        try {
            String basic = req.headers().firstValue("Authorization").orElse("Basic ").substring(6);
            String[] user = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8).split(":", 2);
            String[] id = user[0].split("\\.");
            device = id.length > 1 ? Integer.parseInt(id[1]) : 1;
            a = StandInServer.get().auth(id[0], device, user.length > 1 ? user[1] : "", false);
        } catch (AuthorizationFailedException | RuntimeException e) {
            return new Response(401, null);
        }
        String route = req.method() + " " + req.uri().getPath();
        return switch (route) {
            case "GET /v1/accounts/whoami" ->
                new Response(200, "{\"uuid\":\"" + a.aci + "\",\"pni\":\"" + a.pni + "\",\"number\":\"" + a.number + "\"}");
            case "GET /v1/devices" -> new Response(200, a.devices.values().stream()
                    .map(d -> "{\"id\":" + d.id + ",\"name\":" + (d.name == null ? "null" : "\"" + d.name + "\"")
                            + ",\"created\":" + d.created + ",\"lastSeen\":" + d.lastSeen + "}")
                    .collect(Collectors.joining(",", "{\"devices\":[", "]}")));
            case "PUT /v1/accounts/attributes" -> {
                Matcher m = Pattern.compile("\"capabilities\"\\s*:\\s*(\\{[^}]*})").matcher(new String(body, StandardCharsets.UTF_8));
                StandInServer.Device d = a.devices.get(device);
                if (m.find()) d.capabilities = m.group(1);
                yield new Response(200, d.capabilities);
            }
            default -> new Response(404, null);
        };
    }
}
