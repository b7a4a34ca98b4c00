/*
 * Handles picks from one of two popup menus on the USB camera fragment. The mode given at
 * construction selects the menu. Mode 0 switches between photo and record capture. Any other mode
 * stores the picked tag index. Both branches write to the "galneto_settings" preferences and then
 * ask the fragment to refresh the controls they affect.
 */
package app.galneto;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * 拍照/录像切换菜单点击监听器。
 * <p>切换采集设置：
 * <ul>
 *   <li>kind=0：模式切换（拍照 / 录像），更新 UI 和 SharedPreferences</li>
 *   <li>其他：标签切换，更新 SharedPreferences</li>
 * </ul></p>
 */
public final class CaptureMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int mode;
    public final UsbCameraFragment owner;

    // 0 mode menu, otherwise tag menu
    public CaptureMenuClickListener(UsbCameraFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (mode) {
            case 0: {
                // 切换拍照/录像模式
                CaptureMode newMode = item.getItemId() == 1 ? CaptureMode.PHOTO : CaptureMode.RECORD;
                // Item id 1 means photo, and any other id means record. Picking the mode that is
                // already active skips the preference write and the UI refresh.
                if (newMode != owner.captureMode) {
                    owner.captureMode = newMode;
                    // Photo is stored as 1 and record as 0, so any reader of capture_mode must use
                    // the same mapping.
                    owner.requireContext().getApplicationContext()
                            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                            .edit().putInt("capture_mode", newMode == CaptureMode.PHOTO ? 1 : 0).apply();
                    owner.updateModeLabel();
                    owner.refreshAuthVisibility();
                }
                break;
            }
            default: {
                // 切换标签
                int tagIndex = item.getItemId();
                owner.requireContext().getApplicationContext()
                        .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                        .edit().putInt("tag_index", tagIndex).apply();
                owner.updateTagButton();
                break;
            }
        }
        // Returning true marks the click as consumed in both branches.
        return true;
    }

}
