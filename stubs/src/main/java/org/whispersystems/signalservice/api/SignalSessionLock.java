// Stand-in for the service library's lock around session operations (a plain java.util.concurrent lock).
package org.whispersystems.signalservice.api;

import java.util.concurrent.locks.Lock;

public interface SignalSessionLock extends Lock {
}
