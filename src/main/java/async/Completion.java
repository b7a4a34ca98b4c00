package async;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** A CallbackToFutureAdapter.Completer, read as Completion; see app.completer.Completer. */
public class Completion extends app.completer.Completer {
    public Completion() {
        super();
    }

    public Completion(CallbackToFutureAdapter.Completer<Object> real) {
        super(real);
    }
}
