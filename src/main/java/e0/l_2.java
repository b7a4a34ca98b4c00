/*
 * Forwards every future operation to the delegate in b and adds no state of its own, so
 * cancellation, done state, results and failures are exactly the delegate's. of adapts a plain
 * ListenableFuture by placing it in a Delegate, whose a maps onto addListener. This lets such a
 * future go where a W1.a_2 is taken.
 */
package e0;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * androidx.concurrent's CallbackToFutureAdapter.SafeFuture under its short name: the future a
 * completer completes. b is its delegate (the AbstractResolvableFuture), which callers read
 * directly for get, isDone and addListener (a).
 */
public class l_2 implements W1.a_2 {
    public final W1.a_2 b;

    /**
     * The delegate is stored as given; a null one fails only when the first call is forwarded to
     * it.
     */
    public l_2(W1.a_2 delegate) {
        this.b = delegate;
    }

    /** Wraps a real ListenableFuture, such as the one CallbackToFutureAdapter.getFuture returns. */
    public static l_2 of(com.google.common.util.concurrent.ListenableFuture<?> future) {
        return new l_2(new Delegate(future));
    }

    @Override
    public void a(Runnable listener, Executor executor) {
        b.a(listener, executor);
    }

    /**
     * Cancelling this view cancels the delegate itself, and through a Delegate it cancels the
     * wrapped ListenableFuture.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return b.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return b.isCancelled();
    }

    @Override
    public boolean isDone() {
        return b.isDone();
    }

    /**
     * Blocks until the delegate completes; ExecutionException and CancellationException pass
     * through unchanged.
     */
    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return b.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return b.get(timeout, unit);
    }

    @Override
    public String toString() {
        return b.toString();
    }

    /** A W1.a_2 view of a real ListenableFuture. */
    public static class Delegate implements W1.a_2 {
        /**
         * The future is held as a raw type, so the Object-returning get methods need no cast; the
         * wildcard future from the constructor is stored as it is.
         */
        @SuppressWarnings("rawtypes")
        public final com.google.common.util.concurrent.ListenableFuture future;

        public Delegate(com.google.common.util.concurrent.ListenableFuture<?> future) {
            this.future = future;
        }

        /**
         * The listener runs on the given executor once the future completes, or right away if it
         * already has, as ListenableFuture.addListener specifies.
         */
        @Override
        public void a(Runnable listener, Executor executor) {
            future.addListener(listener, executor);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }

        @Override
        public String toString() {
            return future.toString();
        }
    }
}
