/*
 * Contract for objects that expose a ListenableFuture and let callers attach a FutureListener
 * either directly or on a chosen Executor.
 */
package app.camera;

import java.util.concurrent.Executor;

import com.google.common.util.concurrent.ListenableFuture;

public interface AsyncResultProvider {

    ListenableFuture getFuture();

    void addCallback(FutureListener callback);

    void addCallbackOnExecutor(Executor executor, FutureListener callback);

}
