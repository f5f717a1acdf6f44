// Stand-in for the service library's exception for a message whose structure is not valid.
package org.whispersystems.signalservice.api;

public class InvalidMessageStructureException extends Exception {

    public InvalidMessageStructureException(String message) {
        super(message);
    }
}
