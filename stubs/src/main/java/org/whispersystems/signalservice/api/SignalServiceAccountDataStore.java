// Stand-in for the service library's protocol store of one identity (the libsignal stores together).
package org.whispersystems.signalservice.api;

import org.signal.libsignal.protocol.state.SignalProtocolStore;

public interface SignalServiceAccountDataStore extends SignalProtocolStore {
}
