// Stand-in for CameraX (not served): a preview surface request (androidx.camera.core.SurfaceRequest).
package app.imageanalysis;

import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.SurfaceRequest;

public class SurfaceProvisionRequest extends SurfaceRequest {
    public SurfaceProvisionRequest(Size resolution, Camera camera) {
        super(resolution, camera);
    }
}
