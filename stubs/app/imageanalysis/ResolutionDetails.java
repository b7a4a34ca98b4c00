// Stand-in for CameraX (not served): androidx.camera.core.ResolutionInfo's internal value (ResolutionInfoInternal)
// under the name UsbCameraFragment.updateFrameSize reads.
package app.imageanalysis;

import android.graphics.Rect;
import android.util.Size;

public final class ResolutionDetails {
    public final Size resolution;
    public final Rect cropRect;
    public final int rotationDegrees;

    public ResolutionDetails(Size resolution, Rect cropRect, int rotationDegrees) {
        this.resolution = resolution;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
    }
}
