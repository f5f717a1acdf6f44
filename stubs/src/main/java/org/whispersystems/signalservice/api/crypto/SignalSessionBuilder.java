// Stand-in for the service library's session builder: libsignal's SessionBuilder under the session lock.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.UntrustedIdentityException;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.whispersystems.signalservice.api.SignalSessionLock;

public class SignalSessionBuilder {

    private final SignalSessionLock lock;
    private final SessionBuilder builder;

    public SignalSessionBuilder(SignalSessionLock lock, SessionBuilder builder) {
        this.lock = lock;
        this.builder = builder;
    }

    public void process(PreKeyBundle preKey) throws InvalidKeyException, UntrustedIdentityException {
        lock.lock();
        try {
            builder.process(preKey);
        } finally {
            lock.unlock();
        }
    }
}
