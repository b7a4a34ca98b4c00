/*
 * apply may throw any exception, and the future it returns is raw-typed, so callers cast the
 * values they read from it.
 */
package future;

import com.google.common.util.concurrent.ListenableFuture;

/** CameraX's AsyncFunction (FutureChain.transformAsync): apply gives the future of the next step. */
public interface CompleterCallback {
    ListenableFuture apply(Object input) throws Exception;
}
