// Stand-in for CameraX's androidx.camera.core.processing.DefaultSurfaceProcessor: the GL processor
// of one camera stream; it draws nothing here. The copies name its private members: schedule is
// executeSafely, renderState mGlRenderer.
package androidx.camera.core.processing;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * schedule has no released check here, unlike CameraX's executeSafely, which also runs onFailure
 * once the processor is released.
 */
public class DefaultSurfaceProcessor {
    private final Executor glExecutor;
    public final OpenGlRenderer renderState = new OpenGlRenderer();
    /** mPendingSnapshots: completers of snapshots waiting for the next drawn frame (GL thread only). */
    public final Queue<Object> pendingSnapshots = new ArrayDeque<>();

    public DefaultSurfaceProcessor(Executor glExecutor) {
        this.glExecutor = glExecutor;
    }

    /** Runs task on the GL executor; onFailure instead if the executor refuses it. */
    public void schedule(Runnable task, Runnable onFailure) {
        try {
            glExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            onFailure.run();
        }
    }
}
