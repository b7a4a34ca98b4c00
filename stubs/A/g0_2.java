// Stand-in for CameraX (not served): the bound camera's info (CameraX's AdapterCameraInfo) under its short name;
// field a is the camera info it forwards to.
package A;

import androidx.camera.core.impl.StandInUseCase;
import androidx.camera.core.impl.TestPatternCamera;

public class g0_2 implements L0_2 {
    public final L0_2 a;
    private final TestPatternCamera device;

    public g0_2(TestPatternCamera device) {
        this.device = device;
        // Here a is this object itself, where CameraX's AdapterCameraInfo wraps a separate camera
        // info.
        this.a = this;
    }

    @Override
    public int getSensorRotationDegrees() {
        return device.sensorRotationDegrees;
    }

    @Override
    public int getSensorRotationDegrees(int relativeRotation) {
        int deg = StandInUseCase.surfaceRotationToDegrees(relativeRotation);
        if (device.lensFacing == TestPatternCamera.LENS_FACING_FRONT) {
            return (device.sensorRotationDegrees + deg) % 360;
        }
        return (device.sensorRotationDegrees - deg + 360) % 360;
    }

    @Override
    public int getLensFacing() {
        return device.lensFacing;
    }
}
