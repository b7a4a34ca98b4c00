/*
 * Handles dialog button clicks for two kinds of owner, chosen by kind. Kinds 0 and 1 act on the
 * camera fragment, and any other kind opens AuthActivity from a BuiltInCameraActivity with
 * "manage_mode" set to true. The target is cast according to kind, so it must be the owner type
 * that kind expects, and the clicked button index is not used.
 */
package app.galneto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.miriza.sellerhelper.ui.auth.AuthActivity;
import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import app.camera.util.CameraUiUtils;
import androidx.activity.result.ActivityResultLauncher;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) obj;
                // Launches through the fragment's authCallback launcher, so the activity's result
                // comes back to that registered callback.
                ActivityResultLauncher authResultCallback = usbCameraFragment.authCallback;
                Context requireContext = usbCameraFragment.requireContext();
                authResultCallback.launch(CameraUiUtils.createAuthIntent(requireContext));
                return;
            // Confirm button of the stop-recording dialog that CameraClickHandler shows while
            // recording.
            case 1:
                ((UsbCameraFragment) obj).stopCapture();
                return;
            default:
                BuiltInCameraActivity builtInCameraActivity = (BuiltInCameraActivity) obj;
                Intent putExtra = new Intent(builtInCameraActivity, AuthActivity.class).putExtra("manage_mode", true);
                builtInCameraActivity.startActivity(putExtra);
                return;
        }
    }
}
