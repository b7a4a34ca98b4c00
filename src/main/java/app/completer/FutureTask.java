/*
 * Lets an implementation receive its completer as an app Completer under whichever of three method
 * names it overrides.
 */
package app.completer;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * androidx.concurrent's CallbackToFutureAdapter.Resolver (attachCompleter), under the three names
 * its implementations write: runTask, setFutureResult and analyzeImage. An implementation writes
 * one of them; the others hand to it.
 */
public interface FutureTask extends CallbackToFutureAdapter.Resolver<Object> {
    /**
     * The three defaults call each other in a ring: runTask calls setFutureResult, which calls
     * analyzeImage, which calls runTask. An implementation must override at least one of them to
     * end the chain.
     */
    default Object runTask(Completer completer) {
        return setFutureResult(completer);
    }

    default Object setFutureResult(Completer completer) {
        return analyzeImage(completer);
    }

    default Object analyzeImage(Completer completer) {
        return runTask(completer);
    }

    @Override
    default Object attachCompleter(CallbackToFutureAdapter.Completer<Object> completer) {
        return runTask(new Completer(completer));
    }
}
