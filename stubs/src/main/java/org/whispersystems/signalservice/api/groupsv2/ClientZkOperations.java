// Stand-in for the service library's zkgroup client operations, bound to the stand-in server's public params.
package org.whispersystems.signalservice.api.groupsv2;

import com.gluonhq.snl.StandInServer;
import org.signal.libsignal.zkgroup.ServerPublicParams;
import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;

public class ClientZkOperations {

    private final ServerPublicParams serverPublicParams;

    private ClientZkOperations(ServerPublicParams serverPublicParams) {
        this.serverPublicParams = serverPublicParams;
    }

    public static ClientZkOperations create(SignalServiceConfiguration configuration) {
        return new ClientZkOperations(StandInServer.get().zkParams.getPublicParams());
    }

    public ServerPublicParams getServerPublicParams() {
        return serverPublicParams;
    }
}
