// Stand-in for the service library's zkgroup client operations: nothing to hold, the stand-in server has the params.
package org.whispersystems.signalservice.api.groupsv2;

import org.whispersystems.signalservice.internal.configuration.SignalServiceConfiguration;

public class ClientZkOperations {

    public static ClientZkOperations create(SignalServiceConfiguration configuration) {
        return new ClientZkOperations();
    }
}
