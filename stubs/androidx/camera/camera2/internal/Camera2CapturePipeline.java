// Stand-in for CameraX's androidx.camera.camera2.internal.Camera2CapturePipeline: only its
// ScreenFlashTask, whose executor (mExecutor) app.galneto.CameraCallbackTask reads.
package androidx.camera.camera2.internal;

import java.util.concurrent.Executor;

public class Camera2CapturePipeline {
    public static class ScreenFlashTask {
        public final Executor executor;

        public ScreenFlashTask(Executor executor) {
            this.executor = executor;
        }
    }
}
