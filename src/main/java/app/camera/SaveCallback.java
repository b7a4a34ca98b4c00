/*
 * Handles the outcome of a built-in camera capture. On success it publishes the file, records it
 * and posts a toast task. On error it logs the failure and posts a failure toast. Both paths show
 * their toast through the activity's mainHandler rather than calling it directly. kind is stored
 * but never read here.
 */
package app.camera;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import java.io.File;

import app.camera.util.CameraUiUtils;
import app.crash.Logger;
import app.express.ExpressRepository;
import app.galneto.FileToastTask;
import app.imageanalysis.CloseUtils;

/**
 * The photo-saved callback, by kind. 7: BuiltInCameraActivity's photo (first = the file path,
 * second = the activity): publishes the JPEG, adds its row as a built-in camera photo and shows the
 * saved toast. Kind 26 (CameraCallbackTask's CameraX init callback) is CameraX's own and is not
 * served here.
 */
public final class SaveCallback implements ImageCapture.OnImageSavedCallback {
    public final int kind;
    public final Object first;
    public final Object second;

    public SaveCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        String path = (String) first;
        BuiltInCameraActivity activity = (BuiltInCameraActivity) second;
        // The path is used as given; this callback does not check that the file exists.
        File file = new File(path);
        // Publish and record failures are swallowed so the toast is still posted.
        try {
            CloseUtils.publishFile(file, activity);
        } catch (Throwable ignored) {
        }
        // Each step has its own try, so the record is still added when publishing fails.
        try {
            ExpressRepository.addRecord(activity, path, null, "内置相机", false, 0, 0, 192);
        } catch (Throwable ignored) {
        }
        // The saved toast is posted whatever the outcome of the two steps above.
        activity.mainHandler.post(new FileToastTask(activity, file, 0));
    }

    @Override
    public void onError(ImageCaptureException exception) {
        // onError reads only second, so first does not matter on this path.
        BuiltInCameraActivity activity = (BuiltInCameraActivity) second;
        Logger.w("CAM", "built-in photo failed", exception);
        activity.mainHandler.post(() -> CameraUiUtils.showToast(activity, "拍照失败：" + exception.getMessage(), true));
    }
}
