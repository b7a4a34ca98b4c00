/*
 * Links one CallbackToFutureAdapter future to a ScheduledCallFuture that is posted to a handler.
 * Attaching first registers a cancel hook and then publishes the completer in the owner's shared
 * slot, where the scheduled run can claim it.
 */
package app.exec;

import android.os.Handler;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Callable;

import e0.i_2;

/**
 * The resolver of camera-core's HandlerScheduledFuture (kind 1): it stores the completer for
 * ScheduledCallFuture.run, and a cancelled future takes the completer back and removes the task
 * from the handler.
 */
public final class CompleterTask implements CallbackToFutureAdapter.Resolver<Object> {
    public final ScheduledCallFuture owner;
    public final Handler handler;
    public final Callable callable;
    public final int kind;

    public CompleterTask(ScheduledCallFuture owner, Handler handler, Callable callable, int kind) {
        this.owner = owner;
        this.handler = handler;
        this.callable = callable;
        this.kind = kind;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        completer.addCancellationListener(() -> {
            // getAndSet makes claiming the completer one-shot, so the posted owner is removed from
            // the handler only when cancellation gets to the slot first.
            if (owner.completer.getAndSet(null) != null) {
                handler.removeCallbacks(owner);
            }
        }, new ThreadExecutor(0));
        owner.completer.set(new i_2(completer));
        // CallbackToFutureAdapter uses this string only to describe the future, for example in its
        // toString.
        return "HandlerScheduledFuture-" + callable;
    }
}
