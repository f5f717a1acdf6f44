// Stand-in for the service library's outcome of sending to one address.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public record SendMessageResult(SignalServiceAddress getAddress, boolean isUnregisteredFailure) {

    /** Messages are not encrypted by the stand-in, so no identity can mismatch: always null. */
    public IdentityFailure getIdentityFailure() {
        return null;
    }

    public static class IdentityFailure {
    }
}
