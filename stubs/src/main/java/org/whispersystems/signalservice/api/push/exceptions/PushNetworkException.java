// Stand-in for the service library's exception for a network failure.
package org.whispersystems.signalservice.api.push.exceptions;

public class PushNetworkException extends java.io.IOException {

    public PushNetworkException(String message) {
        super(message);
    }
}
