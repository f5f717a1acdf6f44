// Stand-in for the service library's exception for a recipient whose identity key changed.
package org.whispersystems.signalservice.api.crypto;

public class UntrustedIdentityException extends Exception {

    public UntrustedIdentityException(String message) {
        super(message);
    }
}
