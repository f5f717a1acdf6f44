// Stand-in for the service library's outcome of sending to one address.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public class SendMessageResult {

    private final SignalServiceAddress address;
    private final boolean unregistered;

    private SendMessageResult(SignalServiceAddress address, boolean unregistered) {
        this.address = address;
        this.unregistered = unregistered;
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, false);
    }

    public static SendMessageResult unregisteredFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, true);
    }

    public SignalServiceAddress getAddress() {
        return address;
    }

    public boolean isUnregisteredFailure() {
        return unregistered;
    }

    /** Messages are not encrypted by the stand-in, so no identity can mismatch: always null. */
    public IdentityFailure getIdentityFailure() {
        return null;
    }

    public static class IdentityFailure {
    }
}
