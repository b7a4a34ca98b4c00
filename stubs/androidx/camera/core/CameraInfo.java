// Stand-in for CameraX (not served): androidx.camera.core.CameraInfo.
package androidx.camera.core;

public interface CameraInfo {
    int getSensorRotationDegrees();

    int getSensorRotationDegrees(int relativeRotation);

    int getLensFacing();
}
