package io.pelvilin.equation.model;

/**
 * Outcome of a registration step: the HTTP status (200 = success, 600 = local failure) and a message.
 */
public class RegistrationResponse {

    private final String message;
    private final int statusCode;

    /**
     * Besides 200 and 600, callers also pass the status code a refusing server returned.
     */
    public RegistrationResponse(String message, int statusCode) {
        this.message = message;
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
