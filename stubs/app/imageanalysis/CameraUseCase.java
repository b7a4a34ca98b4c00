// Stand-in for CameraX (not served): androidx.camera.core.UseCase under the name UsbCameraFragment.updateFrameSize uses.
package app.imageanalysis;

import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.Camera;

public interface CameraUseCase extends p0_2 {
    /** getCamera() */
    default Camera getBoundCamera() {
        return getCamera();
    }

    /** getAttachedSurfaceResolution() */
    default Size getAttachedResolution() {
        return getAttachedSurfaceResolution();
    }

    /** getViewPortCropRect() */
    default Rect getCropRect() {
        return getViewPortCropRect();
    }
}
