/*
 * Completes a future through one of two backends: the wrapped CallbackToFutureAdapter completer
 * when there is one, otherwise the FutureState in state. The final set, setException and
 * setCancelled go through complete, fail and cancelFuture, which choose the backend on each call.
 * Cancellation listeners go to the real completer when it exists. Otherwise they are queued here
 * and run by fireCancellationListeners, which ResolvableFuture.cancel calls.
 */
package app.completer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * androidx.concurrent's CallbackToFutureAdapter.Completer (an e0.i_2). It completes either the
 * FutureState that CameraUiUtils.createListenableFuture gives it (state, future and tag are set
 * there), or, when a Resolver was called by the real CallbackToFutureAdapter.getFuture, the real
 * completer.
 */
public class Completer extends e0.i_2 {
    public Object tag;
    public FutureState state;
    public ResolvableFuture future;
    /**
     * Each entry is {listener, executor}. The list is guarded by its own monitor because listeners
     * may be added on one thread and fired on another.
     */
    private final List<Object[]> cancellationListeners = new ArrayList<>();

    public Completer() {
        super(null);
    }

    public Completer(CallbackToFutureAdapter.Completer<Object> real) {
        super(real);
    }

    @Override
    protected boolean complete(Object value) {
        // With no real completer, state must already be set, because the no-argument constructor
        // leaves it null and a call here would then throw NullPointerException.
        return completer != null ? completer.set(value) : state.set(value);
    }

    @Override
    protected boolean fail(Throwable error) {
        return completer != null ? completer.setException(error) : state.setException(error);
    }

    @Override
    protected boolean cancelFuture() {
        return completer != null ? completer.setCancelled() : state.cancel(true);
    }

    public final boolean set(Object value) {
        return complete(value);
    }

    public final boolean setException(Throwable error) {
        return fail(error);
    }

    public final boolean setCancelled() {
        return cancelFuture();
    }

    /** addCancellationListener: runs listener on executor if the future is cancelled. */
    public void addListener(Runnable listener, Executor executor) {
        if (completer != null) {
            completer.addCancellationListener(listener, executor);
            return;
        }
        synchronized (cancellationListeners) {
            cancellationListeners.add(new Object[] {listener, executor});
        }
        // A listener added after the future was already cancelled runs at once, since the cancel
        // that would have fired it has already happened.
        if (state != null && state.isCancelled()) {
            fireCancellationListeners();
        }
    }

    final void fireCancellationListeners() {
        List<Object[]> listeners;
        synchronized (cancellationListeners) {
            // The list is copied and cleared under the lock, and the listeners run outside it. So
            // a listener never runs twice, even if this is called again, and no executor runs
            // while the lock is held.
            listeners = new ArrayList<>(cancellationListeners);
            cancellationListeners.clear();
        }
        for (Object[] entry : listeners) {
            ((Executor) entry[1]).execute((Runnable) entry[0]);
        }
    }
}
