// Stand-in for the service library's exception for credentials the server does not accept (401).
package org.whispersystems.signalservice.api.push.exceptions;

public class AuthorizationFailedException extends NonSuccessfulResponseCodeException {

    public AuthorizationFailedException(String message) {
        super(401, message);
    }
}
