/*
 * Future source whose initial and final futures are both the same shared FutureEmpty.EMPTY
 * instance, so no new future is built per call.
 */
package app.camera;

import future.FutureEmpty;
import com.google.common.util.concurrent.ListenableFuture;
import sources.FutureSource;

public final class CompletedFutureSource implements FutureSource {

    @Override
    public final ListenableFuture getInitialFuture() {
        return FutureEmpty.EMPTY;
    }

    @Override
    public final ListenableFuture getFinalFuture() {
        return FutureEmpty.EMPTY;
    }
}
