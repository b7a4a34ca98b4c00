package app.ui;

import android.content.Context;

import app.camera.util.CameraUiUtils;

/** The toast helper under the name WifiQueryService uses: CameraUiUtils.showToast. */
public final class MessageHelper {
    private MessageHelper() {}

    public static void showMessage(Context context, CharSequence text, boolean longDuration) {
        CameraUiUtils.showToast(context, text, longDuration);
    }
}
