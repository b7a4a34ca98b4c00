// Stand-in for CameraX (not served): androidx.camera.core.ImageCapture under the name the tree holds it as
// (BuiltInCameraActivity.cameraHolder, UsbCameraFragment.camera); startVideo and bindUseCase are takePicture.
package app.imageanalysis;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public class CameraUseCases extends ImageCapture {
    public CameraUseCases() {
        this(null, 0, CAPTURE_MODE_MINIMIZE_LATENCY);
    }

    public CameraUseCases(ResolutionSelector resolutionSelector, int targetRotation, int captureMode) {
        super(resolutionSelector, targetRotation, captureMode);
    }

    /** takePicture(options, executor, callback) (UsbCameraTask 28: photo during a recording). */
    public void startVideo(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
        takePicture(options, executor, callback);
    }

    /** takePicture(options, executor, callback) (its main-thread re-post in CameraActionRunnable). */
    public void bindUseCase(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
        takePicture(options, executor, callback);
    }
}
