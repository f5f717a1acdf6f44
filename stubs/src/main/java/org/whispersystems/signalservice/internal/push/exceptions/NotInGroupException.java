// Stand-in for the service library's exception when the caller is not a member of the group.
package org.whispersystems.signalservice.internal.push.exceptions;

public class NotInGroupException extends java.io.IOException {

    public NotInGroupException(String message) {
        super(message);
    }
}
