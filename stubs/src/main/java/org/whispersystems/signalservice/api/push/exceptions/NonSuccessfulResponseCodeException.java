// Stand-in for the service library's exception for a refused request with its HTTP status code.
package org.whispersystems.signalservice.api.push.exceptions;

public class NonSuccessfulResponseCodeException extends java.io.IOException {

    private final int code;

    public NonSuccessfulResponseCodeException(int code, String message) {
        super(message + " (" + code + ")");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
