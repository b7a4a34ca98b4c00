/*
 * Creates a fresh androidx ResolvableFuture and exposes its set and setException so a completer
 * can resolve it.
 */
package app.completer;

import androidx.concurrent.futures.ResolvableFuture;

/**
 * The AbstractResolvableFuture behind a CallbackToFutureAdapter future: androidx.concurrent's
 * ResolvableFuture, which the completer sets; the future's members forward to it as e0.l_2.Delegate
 * forwards them.
 */
public final class FutureState extends e0.l_2.Delegate {
    public FutureState() {
        super(ResolvableFuture.create());
    }

    @SuppressWarnings("unchecked")
    public final boolean set(Object value) {
        // Returns false once the future is done, so only the first of set, setException or cancel
        // takes effect.
        return ((ResolvableFuture<Object>) future).set(value);
    }

    public final boolean setException(Throwable error) {
        return ((ResolvableFuture<?>) future).setException(error);
    }
}
