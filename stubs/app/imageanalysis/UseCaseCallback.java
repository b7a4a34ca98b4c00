// Stand-in for CameraX (not served): androidx.camera.core.ImageCapture.OnImageSavedCallback under another name.
package app.imageanalysis;

import androidx.camera.core.ImageCapture;

public interface UseCaseCallback extends ImageCapture.OnImageSavedCallback {
}
