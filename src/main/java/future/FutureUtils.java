/*
 * Provides the completed-future factory plus the callback and chaining helpers the camera code
 * calls. Each helper reads results through getDone, which refuses a pending future. addCallback
 * and transformAsync therefore reach it only from listeners that run on the given executor after
 * completion.
 */
package future;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** camera-core's Futures, the members the tree calls. */
public final class FutureUtils {
    private FutureUtils() {}

    /** A future already done with value (Futures.immediateFuture). */
    public static FutureEmpty immediateFuture(Object value) {
        // A null value reuses the shared EMPTY instance; any other value gets a new kind-0 future.
        return value == null ? FutureEmpty.EMPTY : new FutureEmpty(value, 0);
    }

    /** The value of a future that is already done, waiting through interrupts. */
    public static Object getDone(Future future) throws ExecutionException {
        // Calling this on a pending future throws IllegalStateException instead of blocking.
        if (!future.isDone()) {
            throw new IllegalStateException("Future was expected to be done, " + future);
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Since the future is done, get does not wait; an interrupt only makes the
                    // loop try again.
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            // The interrupt swallowed during the retry is restored, so code further up the stack
            // still sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Futures.immediateFuture under the name an AsyncFunction over a plain Function returns it by. */
    public static com.google.common.util.concurrent.ListenableFuture wrap(Object value) {
        return immediateFuture(value);
    }

    /** Futures.nonCancellationPropagating: a view of future whose cancel does not reach it. */
    public static com.google.common.util.concurrent.ListenableFuture toListenable(com.google.common.util.concurrent.ListenableFuture future) {
        // The returned future completes with whatever future completes with, once setFuture has
        // linked the two.
        androidx.concurrent.futures.ResolvableFuture<Object> view = androidx.concurrent.futures.ResolvableFuture.create();
        view.setFuture(future);
        return view;
    }

    /** Futures.addCallback: once future is done, callback gets its value or its failure on executor. */
    public static void addCallback(com.google.common.util.concurrent.ListenableFuture future, FailureListener callback, java.util.concurrent.Executor executor) {
        future.addListener(() -> {
            Object value;
            try {
                // A cancelled future throws CancellationException, which is a RuntimeException, so
                // it reaches onFailure through the second catch.
                value = getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            // onSuccess runs outside the try, so an exception it throws is not turned into a call
            // to onFailure.
            callback.onSuccess(value);
        }, executor);
    }

    /**
     * Futures.transformAsync, for a step written as app.camera.CallbackDispatcher (kind 15): once
     * input is done, function gets its value on executor and the returned future follows the one
     * function gives; a failure of input or of function fails it.
     */
    public static com.google.common.util.concurrent.ListenableFuture transformAsync(com.google.common.util.concurrent.ListenableFuture input, app.camera.CallbackDispatcher function, java.util.concurrent.Executor executor) {
        androidx.concurrent.futures.ResolvableFuture<Object> output = androidx.concurrent.futures.ResolvableFuture.create();
        input.addListener(() -> {
            try {
                // If input failed, getDone throws before function runs; otherwise output is linked
                // to the future that function returns.
                output.setFuture((com.google.common.util.concurrent.ListenableFuture) function.apply(getDone(input)));
            } catch (ExecutionException e) {
                // The cause is unwrapped so that output fails with the original error rather than
                // its ExecutionException wrapper.
                output.setException(e.getCause());
            } catch (RuntimeException | Error e) {
                output.setException(e);
            }
        }, executor);
        // Returned before input completes; callers see the outcome only through output.
        return output;
    }
}
