// Stand-in for CameraX (not served): androidx.camera.core.CameraInfo under its short name.
package A;

import androidx.camera.core.CameraInfo;

public interface L0_2 extends CameraInfo {
    /** getSensorRotationDegrees() */
    default int b() {
        return getSensorRotationDegrees();
    }
}
