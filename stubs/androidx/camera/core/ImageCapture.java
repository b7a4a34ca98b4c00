// Stand-in for CameraX (not served): androidx.camera.core.ImageCapture. takePicture to a file writes a real JPEG
// of the camera's current test-pattern frame (Bitmap.compress) and reports it on the given executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import androidx.camera.core.impl.StandInUseCase;
import androidx.camera.core.impl.TestPatternCamera;
import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class ImageCapture extends StandInUseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    private final int captureMode;

    protected ImageCapture(ResolutionSelector resolutionSelector, int targetRotation, int captureMode) {
        super(resolutionSelector, targetRotation);
        this.captureMode = captureMode;
    }

    @Override
    protected Size defaultResolution() {
        return new Size(1920, 1080);
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static class OutputFileOptions {
        private final File file;

        protected OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** Writes the current frame as a JPEG to the options' file, on a worker thread, then calls back on executor. */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        TestPatternCamera camera = device;
        if (camera == null) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [" + this + "]", null)));
            return;
        }
        Size size = getResolution();
        int rotation = relativeRotation();
        Thread worker = new Thread(() -> {
            File file = outputFileOptions.getFile();
            try {
                // Turned upright for the target rotation, as CameraX's JPEGs come out.
                Bitmap bitmap = camera.currentFrame(size.getWidth(), size.getHeight()).toBitmap(1, rotation);
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    // JPEG quality is fixed at 95 whatever captureMode is, while CameraX uses a
                    // higher quality in maximize-quality mode.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                        throw new IOException("JPEG encoding failed");
                    }
                }
                Uri uri = Uri.fromFile(file);
                executor.execute(() -> callback.onImageSaved(new OutputFileResults(uri)));
            } catch (Throwable t) {
                executor.execute(() -> callback.onError(
                        new ImageCaptureException(ERROR_FILE_IO, "Failed to write temp file", t)));
            }
        }, "CameraX-standin-capture");
        worker.start();
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;
        private int targetRotation;
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        /** The capture use case, as the class the tree holds it under (app.imageanalysis.O_2). */
        public ImageCapture build() {
            return new app.imageanalysis.O_2(resolutionSelector, targetRotation, captureMode);
        }
    }
}
