/*
 * Both methods return raw Guava ListenableFutures, so callers cast their results.
 */
package sources;

import com.google.common.util.concurrent.ListenableFuture;

/** A source of two futures: the one to wait on first and the final one. */
public interface FutureSource {
    ListenableFuture getInitialFuture();

    ListenableFuture getFinalFuture();
}
