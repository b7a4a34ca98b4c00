package app.settings;

import app.camera.util.CameraUiUtils;

import android.graphics.Bitmap;
import android.view.View;

import z0.h0_2;

/** Storage-permission result handler (save on grant, tip on deny) and top-inset padding listener. */
public final class StoragePermissionHandler implements z0.n_2, b.b_2 {
    public final SettingsFragment host;

    public StoragePermissionHandler(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void a(Object result) {
        Boolean granted = (Boolean) result;
        Bitmap bitmap = host.pendingBitmap;
        // Cleared before checking, so a later result can never save the same bitmap again.
        host.pendingBitmap = null;
        if (granted && bitmap != null) {
            host.saveBitmap(bitmap);
        } else if (!granted) {
            CameraUiUtils.showToast(host.requireContext(), "未授予存储权限，无法保存", false);
        }
    }

    @Override
    public h0_2 n(View v, h0_2 insets) {
        int topInset = insets.a.f(1).b;
        // Top padding is the top inset plus 16dp.
        int topPad = topInset + host.dpToPx(16);
        v.setPadding(v.getPaddingLeft(), topPad, v.getPaddingRight(), v.getPaddingBottom());
        return insets;
    }
}
