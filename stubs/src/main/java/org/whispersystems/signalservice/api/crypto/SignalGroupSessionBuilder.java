// Stand-in for the service library's sender-key session builder: libsignal's GroupSessionBuilder under the session lock.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.whispersystems.signalservice.api.SignalSessionLock;

public class SignalGroupSessionBuilder {

    private final SignalSessionLock lock;
    private final GroupSessionBuilder builder;

    public SignalGroupSessionBuilder(SignalSessionLock lock, GroupSessionBuilder builder) {
        this.lock = lock;
        this.builder = builder;
    }

    public void process(SignalProtocolAddress sender, SenderKeyDistributionMessage message) {
        lock.lock();
        try {
            builder.process(sender, message);
        } finally {
            lock.unlock();
        }
    }
}
