/*
 * Shows a toast naming a file that was just saved. Mode 0 uses the photo-saved message and every
 * other mode uses the video-saved message; each is formatted with the file's name only, not its
 * full path.
 */
package app.galneto;

import android.content.Context;

import com.miriza.sellerhelper.R;
import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import app.camera.util.CameraUiUtils;

import java.io.File;

public final class FileToastTask implements Runnable {
    public final File file;
    public final int mode;
    public final BuiltInCameraActivity activity;

    public FileToastTask(BuiltInCameraActivity builtInCameraActivity, File file, int i) {
        this.mode = i;
        this.activity = builtInCameraActivity;
        this.file = file;
    }

    @Override
    public final void run() {
        Context context = this.activity;
        File file = this.file;
        switch (this.mode) {
            case 0:
                int i = BuiltInCameraActivity.initMarker;
                // getName fills the string's format argument, so for /media/IMG_1.jpg the toast
                // shows IMG_1.jpg.
                CameraUiUtils.showToast(context, context.getString(R.string.msg_photo_saved, file.getName()), false);
                return;
            default:
                CameraUiUtils.showToast(context, context.getString(R.string.msg_video_saved, file.getName()), false);
                return;
        }
    }
}
