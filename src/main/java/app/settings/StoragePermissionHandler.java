/*
 * Serves two SettingsFragment hooks through one object. The permission result reads and clears the
 * fragment's pendingBitmap. The insets callback pads the view below the status bar. Both read host
 * state, and requireContext throws if the fragment is detached.
 */
package app.settings;

import app.camera.util.CameraUiUtils;

import android.graphics.Bitmap;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Storage-permission result handler (save on grant, tip on deny) and top-inset padding listener. */
public final class StoragePermissionHandler implements OnApplyWindowInsetsListener, ActivityResultCallback<Object> {
    public final SettingsFragment host;

    public StoragePermissionHandler(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onActivityResult(Object result) {
        Boolean granted = (Boolean) result;
        // Taken and cleared before branching, so each result uses the pending bitmap at most once.
        // A grant with no pending bitmap does nothing.
        Bitmap bitmap = host.pendingBitmap;
        host.pendingBitmap = null;
        if (granted && bitmap != null) {
            host.saveBitmap(bitmap);
        } else if (!granted) {
            CameraUiUtils.showToast(host.requireContext(), "未授予存储权限，无法保存", false);
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        // Top padding is the top inset plus 16dp.
        int topPad = topInset + host.dpToPx(16);
        // Only the top padding changes. For example, a 72px inset with dpToPx(16) giving 48 sets
        // 120. The insets are returned unconsumed, so child views still see them.
        v.setPadding(v.getPaddingLeft(), topPad, v.getPaddingRight(), v.getPaddingBottom());
        return insets;
    }
}
