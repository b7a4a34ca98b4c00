/*
 * Hands an implementation its completer as a ResultCompleter: attachCompleter wraps the androidx
 * completer and returns runTask's result unchanged.
 */
package app.concurrent;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * androidx.concurrent's CallbackToFutureAdapter.Resolver as CameraCallbackTask implements it:
 * runTask is attachCompleter over the completer read as a ResultCompleter.
 */
public interface CompleterTask extends CallbackToFutureAdapter.Resolver<Object> {
    Object runTask(ResultCompleter completer);

    @Override
    default Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        return runTask(new ResultCompleter(completer));
    }
}
