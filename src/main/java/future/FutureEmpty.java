/*
 * Represents a future that is complete from construction: it never cancels and isDone is always
 * true. get returns the stored value, or for kind 1 throws with the stored throwable as its cause.
 * Listeners are handed to the executor at once.
 */
package future;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import android.util.Log;

/**
 * camera-core's ImmediateFuture: already done when made. EMPTY holds null (immediate null future);
 * kind 1 holds a failure (ImmediateFailedFuture).
 */
public final class FutureEmpty implements W1.a_2 {
    /**
     * Shared by every null result, so immediateFuture(null) never allocates a new object.
     */
    public static final FutureEmpty EMPTY = new FutureEmpty(null, 0);

    public final Object value;
    public final int kind;

    public FutureEmpty(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void a(Runnable listener, Executor executor) {
        // Calling getClass() on each argument throws NullPointerException for a null listener or
        // executor before anything runs.
        listener.getClass();
        executor.getClass();
        try {
            executor.execute(listener);
        } catch (RuntimeException e) {
            // A RuntimeException from execute, such as a rejected task, is logged rather than
            // thrown, so the caller adding the listener carries on.
            Log.e("ImmediateFuture", "Experienced RuntimeException while attempting to notify " + listener + " on Executor " + executor, e);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Object get() throws ExecutionException {
        if (kind == 1) {
            // Any kind other than 1 counts as success; for kind 1, value must be a Throwable or
            // the cast fails.
            throw new ExecutionException((Throwable) value);
        }
        return value;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws ExecutionException {
        // The timeout is ignored because the result is already present; only unit is checked for
        // null.
        unit.getClass();
        return get();
    }

    @Override
    public String toString() {
        // Example: a success holding 5 prints the default object text followed by [status=SUCCESS,
        // result=[5]].
        return super.toString() + (kind == 1 ? "[status=FAILURE, cause=[" + value + "]]" : "[status=SUCCESS, result=[" + value + "]]");
    }
}
