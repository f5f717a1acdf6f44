// Stand-in for the service library's exception for an address the server does not know.
package org.whispersystems.signalservice.api.push.exceptions;

public class UnregisteredUserException extends java.io.IOException {

    public UnregisteredUserException(String message) {
        super(message);
    }
}
