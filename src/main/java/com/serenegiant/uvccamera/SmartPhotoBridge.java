/*
 * Captures one picture through a CameraHelper into a given file and relays the outcome to a
 * Callback. On success the callback gets the same File that was passed in, and on failure it gets
 * the error code and message.
 */
package com.serenegiant.uvccamera;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ImageCapture;

import java.io.File;

/**
 * 1 枚撮影の結果を Callback へ橋渡しする内部ヘルパ。
 */
public final class SmartPhotoBridge {

    private SmartPhotoBridge() {
    }

    public interface Callback {
        void onSaved(File file);
        void onError(int code, String message);
    }

    public static void takePicture(CameraHelper helper, File file, Callback callback) {
        helper.takePicture(
                new ImageCapture.OutputFileOptions.Builder(file).build(),
                new ImageCapture.OnImageCaptureCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults results) {
                        // Reports the requested file itself; nothing is read from the results
                        // object.
                        callback.onSaved(file);
                    }

                    @Override
                    public void onError(int imageCaptureError, String message, Throwable cause) {
                        // The Throwable cause is dropped, so only the code and message reach the
                        // callback.
                        callback.onError(imageCaptureError, message);
                    }
                }
        );
    }
}
