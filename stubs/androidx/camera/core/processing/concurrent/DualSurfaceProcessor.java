// Stand-in for CameraX's androidx.camera.core.processing.concurrent.DualSurfaceProcessor: the GL
// processor of two camera streams; it draws nothing here. The copies name its private members:
// pendingFrames is mInputSurfaceCount, releaseIfIdle checkReadyToRelease, schedule executeSafely.
package androidx.camera.core.processing.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Releasing frees nothing here; released only makes later scheduled tasks run onFailure, whereas
 * CameraX also releases the renderer and quits the GL thread.
 */
public class DualSurfaceProcessor {
    private final Executor glExecutor;
    /** Input surfaces provided and not yet returned. */
    public int pendingFrames;
    private boolean releaseRequested;
    private boolean released;

    public DualSurfaceProcessor(Executor glExecutor) {
        this.glExecutor = glExecutor;
    }

    /** Runs task on the GL executor; onFailure instead once released or if the executor refuses. */
    public void schedule(Runnable task, Runnable onFailure) {
        try {
            glExecutor.execute(() -> {
                if (released) {
                    onFailure.run();
                } else {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            onFailure.run();
        }
    }

    public void release() {
        schedule(() -> {
            releaseRequested = true;
            releaseIfIdle();
        }, () -> {
        });
    }

    /** Releases once a release was asked for and no input surface is still out. */
    public void releaseIfIdle() {
        if (releaseRequested && pendingFrames == 0) {
            released = true;
        }
    }
}
