package app.completer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The AbstractResolvableFuture behind a CallbackToFutureAdapter future: androidx.concurrent's
 * ResolvableFuture, which the completer sets.
 */
public final class FutureState implements W1.a_2 {
    public final androidx.concurrent.futures.ResolvableFuture<Object> future =
            androidx.concurrent.futures.ResolvableFuture.create();

    public final boolean set(Object value) {
        return future.set(value);
    }

    public final boolean setException(Throwable error) {
        return future.setException(error);
    }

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
