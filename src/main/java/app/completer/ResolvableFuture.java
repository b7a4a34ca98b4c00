/*
 * A future over a completer's FutureState that also runs the completer's queued cancellation
 * listeners when it is cancelled.
 */
package app.completer;

/**
 * The SafeFuture CameraUiUtils.createListenableFuture returns (CallbackToFutureAdapter.getFuture):
 * an e0.l_2 over the completer's FutureState; cancelling it tells the completer.
 */
public final class ResolvableFuture extends e0.l_2 {
    public final Completer completer;

    public ResolvableFuture(Completer completer) {
        // completer.state must be set before this constructor runs, since it is read here and
        // passed to the superclass.
        super(completer.state);
        this.completer = completer;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = super.cancel(mayInterruptIfRunning);
        // Listeners fire only when this call actually cancelled the future. On a future that is
        // already done, cancel returns false and fires nothing.
        if (cancelled) {
            completer.fireCancellationListeners();
        }
        return cancelled;
    }
}
