/*
 * Serves two fragment callbacks. As the permission result callback it takes the record stored in
 * selectedRecord, clears that field whatever the outcome, and saves the record to the gallery only
 * when access was granted. A denial shows a long toast instead. As the window insets listener it
 * pads the view's top for the status bar.
 */
package app.files;

import app.camera.util.CameraUiUtils;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.express.ExpressRecord;

public final class StoragePermissionListener implements OnApplyWindowInsetsListener, ActivityResultCallback<Object> {
    public final RecordsFragment fragment;

    public StoragePermissionListener(RecordsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        Boolean bool = (Boolean) obj;
        RecordsFragment fragment = this.fragment;
        // Clearing the field before checking the result means a later result cannot save the same
        // record again.
        ExpressRecord record = fragment.selectedRecord;
        fragment.selectedRecord = null;
        // A grant with no stored record does nothing.
        if (record == null || !bool) {
            if (!bool) {
                RecordsFragment fragment2 = this.fragment;
                CameraUiUtils.showToast(fragment2.requireContext(), "\u672a\u6388\u4e88\u5b58\u50a8\u6743\u9650\uff0c\u65e0\u6cd5\u4fdd\u5b58\u5230\u76f8\u518c", true);
                return;
            }
            return;
        }
        this.fragment.saveToGallery(record);
    }

    /**
     * Top padding is the status-bar inset plus 16 dp. Example: inset 63 px at density 2.625 gives 63 +
     * 42 = 105. Insets are returned unconsumed.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        int insetTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        android.content.res.Resources res = this.fragment.getResources();
        float paddingPx = 16 * res.getDisplayMetrics().density;
        int paddingTop = insetTop + (int) paddingPx;
        // Left, right and bottom padding are kept. Top is recomputed from the inset on each call,
        // so repeated calls do not stack.
        v.setPadding(v.getPaddingLeft(), paddingTop, v.getPaddingRight(), v.getPaddingBottom());
        return insets;
    }
}
