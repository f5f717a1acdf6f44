// Stand-in for the service library's exception for a group state that cannot be read.
package org.whispersystems.signalservice.api.groupsv2;

public class InvalidGroupStateException extends Exception {

    public InvalidGroupStateException(String message) {
        super(message);
    }
}
