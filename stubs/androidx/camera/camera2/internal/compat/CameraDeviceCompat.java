// Stand-in for CameraX's androidx.camera.camera2.internal.compat.CameraDeviceCompat: only its
// StateCallbackExecutorWrapper, whose wrapped callback app.camera.callback.CameraActionTask calls.
package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraDevice;

public final class CameraDeviceCompat {
    private CameraDeviceCompat() {
    }

    public static final class StateCallbackExecutorWrapper {
        public final CameraDevice.StateCallback callback;

        public StateCallbackExecutorWrapper(CameraDevice.StateCallback callback) {
            this.callback = callback;
        }
    }
}
