// Stand-in for com.herohan.uvcapp.ImageCapture of the USB camera library (UVCAndroid), not served
// here: the output options and result callback of CameraHelper.takePicture.
package com.herohan.uvcapp;

import java.io.File;

public final class ImageCapture {
    private ImageCapture() {
    }

    public static final class OutputFileOptions {
        private final File mFile;

        OutputFileOptions(File file) {
            mFile = file;
        }

        File getFile() {
            return mFile;
        }

        public static final class Builder {
            private final File mFile;

            public Builder(File file) {
                mFile = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(mFile);
            }
        }
    }

    /**
     * Carries nothing here; the library's result also gives the saved Uri.
     */
    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    /** Called on the main thread. */
    public interface OnImageCaptureCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(int imageCaptureError, String message, Throwable cause);
    }
}
