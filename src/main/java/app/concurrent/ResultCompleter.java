/*
 * A Completer subtype with the same two constructors: with no argument it completes a FutureState,
 * and with a real completer it forwards to that completer.
 */
package app.concurrent;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** A CallbackToFutureAdapter.Completer, read as ResultCompleter; see app.completer.Completer. */
public class ResultCompleter extends app.completer.Completer {
    public ResultCompleter() {
        super();
    }

    public ResultCompleter(CallbackToFutureAdapter.Completer<Object> real) {
        super(real);
    }
}
