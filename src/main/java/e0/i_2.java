/*
 * Each public method b, c and d goes through one protected method. A subclass that overrides
 * complete, fail or cancelFuture therefore redirects every completion path without touching the
 * wrapped completer.
 */
package e0;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * androidx.concurrent's CallbackToFutureAdapter.Completer under its short name: b is set,
 * c setException, d setCancelled. It completes the real completer it wraps; app.completer.Completer
 * extends it to complete a future of its own instead.
 */
public class i_2 {
    public final CallbackToFutureAdapter.Completer<Object> completer;

    public i_2(CallbackToFutureAdapter.Completer<Object> completer) {
        this.completer = completer;
    }

    /**
     * Returns the completer's answer, which is true only if this call completed the future and
     * false if it was already complete.
     */
    protected boolean complete(Object value) {
        return completer.set(value);
    }

    protected boolean fail(Throwable error) {
        return completer.setException(error);
    }

    protected boolean cancelFuture() {
        return completer.setCancelled();
    }

    public final boolean b(Object value) {
        return complete(value);
    }

    public final boolean c(Throwable error) {
        return fail(error);
    }

    public final boolean d() {
        return cancelFuture();
    }
}
