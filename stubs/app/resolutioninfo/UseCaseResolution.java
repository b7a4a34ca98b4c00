// Stand-in for CameraX (not served): androidx.camera.core.ResolutionInfo under the name
// UsbCameraFragment.updateFrameSize builds (constructor: rotation, crop rect, resolution; details = its value).
package app.resolutioninfo;

import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.ResolutionInfo;

import app.imageanalysis.ResolutionDetails;

public class UseCaseResolution extends ResolutionInfo {
    public final ResolutionDetails details;

    public UseCaseResolution(int rotationDegrees, Rect cropRect, Size resolution) {
        super(resolution, cropRect, rotationDegrees);
        this.details = new ResolutionDetails(resolution, cropRect, rotationDegrees);
    }
}
