/*
 * Bridges CameraX's save callback to the app. After the JPEG at path is written, it publishes the
 * file, stores the database row and shows a toast, all through the fragment's context.
 */
package app.galneto;

import android.widget.Toast;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import com.miriza.sellerhelper.R;

import java.io.File;

import app.crash.Logger;
import app.express.ExpressRepository;
import app.imageanalysis.CloseUtils;

/**
 * The camera tab's built-in photo (UsbCameraTask 28): once CameraX has written the JPEG, it is
 * published and gets its row (source name, order number and tag as the tab chose them), then a
 * toast; a failed capture is only reported.
 */
public final class UsbRecordCallback implements ImageCapture.OnImageSavedCallback {
    public final String path;
    public final UsbCameraFragment fragment;
    public final String orderNumber;
    public final String sourceName;
    public final int tagIndex;

    public UsbRecordCallback(String path, UsbCameraFragment fragment, String orderNumber, String sourceName, int tagIndex) {
        this.path = path;
        this.fragment = fragment;
        this.orderNumber = orderNumber;
        this.sourceName = sourceName;
        this.tagIndex = tagIndex;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        File file = new File(path);
        android.content.Context context = fragment.getContext();
        // A detached fragment has no context, so nothing is published or recorded for a file that
        // CameraX has already written.
        if (context == null) {
            return;
        }
        // Publishing and inserting have separate try blocks, so a failure in one still lets the
        // other run and the toast appear.
        try {
            CloseUtils.publishFile(file, context);
        } catch (Throwable ignored) {
        }
        try {
            // The row uses the absolute path rebuilt from path, not anything in outputFileResults.
            ExpressRepository.insertRecord(context, file.getAbsolutePath(), orderNumber, sourceName, false, 0, tagIndex, null);
        } catch (Throwable ignored) {
        }
        fragment.showToast(Toast.LENGTH_SHORT, context.getString(R.string.msg_photo_saved, file.getName()));
    }

    @Override
    public void onError(ImageCaptureException exception) {
        Logger.w("CAM", "built-in photo failed", exception);
        // The exception's message, which may be null, is appended to the toast text.
        fragment.showToast(Toast.LENGTH_LONG, "照片保存失败：" + exception.getMessage());
    }
}
