// Stand-in for CameraX's androidx.camera.core.CameraX: only the camera executor (mCameraExecutor)
// its initialisation runs on, as app.galneto.CameraCallbackTask reads it.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class CameraX {
    public final Executor executor;

    public CameraX(Executor executor) {
        this.executor = executor;
    }
}
