// Stand-in for the service library's future type of asynchronous requests.
package org.whispersystems.signalservice.internal.util.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Unlike the service library's interface, this one has no addListener.
 */
public interface ListenableFuture<T> extends Future<T> {

    /** A future already finished with the value, or failed with the exception when it is not null. */
    static <T> ListenableFuture<T> of(T value, Exception failure) {
        class Done extends CompletableFuture<T> implements ListenableFuture<T> {
        }
        Done d = new Done();
        if (failure != null) d.completeExceptionally(failure); else d.complete(value);
        return d;
    }
}
