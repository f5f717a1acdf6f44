// Stand-in for the service library's message pipe: hands over the envelopes the stand-in server queued for this device.
package org.whispersystems.signalservice.api;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.StandInServer;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;

public class SignalServiceMessageReceiver {

    private final NetworkAPI network;

    public SignalServiceMessageReceiver(NetworkAPI network) {
        this.network = network;
    }

    /** The next envelope for (own account, own device), or empty after the timeout; AuthorizationFailedException on bad credentials. */
    public Optional<SignalServiceEnvelope> read(long timeoutMillis) throws IOException, InterruptedException {
        StandInServer.Account a = network.account();
        Envelope e = StandInServer.get().queue(a.aci, network.getCredentials().getDeviceId()).poll(timeoutMillis, TimeUnit.MILLISECONDS);
        return Optional.ofNullable(e).map(x -> new SignalServiceEnvelope(x, System.currentTimeMillis()));
    }
}
