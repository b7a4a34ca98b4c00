// Stand-in for CameraX (not served): androidx.camera.core.Camera.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
