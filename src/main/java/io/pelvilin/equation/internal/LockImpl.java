package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

import org.whispersystems.signalservice.api.SignalSessionLock;

/**
 * The lock held around session operations.
 */
public class LockImpl extends ReentrantLock implements SignalSessionLock {
}
