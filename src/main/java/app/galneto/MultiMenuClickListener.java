/*
 * Dispatches clicks from two popup menus according to the kind given at construction, and casts
 * owner and fragment to different types in each branch. For kind 0, owner is the list of
 * resolution tiers shown in the menu and fragment is the USB camera fragment. The chosen tier is
 * applied and saved, recovery state is reset, and when a USB camera is open the preview restarts
 * at the closest supported size. For any other kind, owner is an express record and fragment is
 * the records list. The record's category is rewritten in the "express" table, and the list then
 * cleans up expired entries.
 */
package app.galneto;

import android.content.ContentValues;
import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

import app.collections.CollectionUtils;

import app.crash.Logger;
import app.express.ExpressRecord;
import app.express.ExpressRepository;
import app.files.RecordsFragment;
import app.uvc.UvcEngine;
import app.uvc.ValueFormatter;

/**
 * 多功能菜单点击监听器。
 * <p>根据 kind 分发到不同的业务处理：
 * <ul>
 *   <li>kind=0：分辨率档位选择（更新 UI 并保存到 SharedPreferences）</li>
 *   <li>其他：快递记录分类标记</li>
 * </ul></p>
 */
public final class MultiMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final Object owner;
    public final Fragment fragment;

    // 0 resolution tier menu, otherwise express category menu
    public MultiMenuClickListener(Object owner, Fragment fragment, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (kind) {
            case 0: {
                // 分辨率档位菜单选择：根据选中的档位更新界面并保存到 SharedPreferences
                ArrayList<ResolutionTier> tiers = (ArrayList<ResolutionTier>) owner;
                UsbCameraFragment f = (UsbCameraFragment) fragment;
                // The item id serves as the index into the owner list, so menu ids must be
                // positions in that list.
                ResolutionTier tier = tiers.get(item.getItemId());
                f.applyUsbResolution(tier);
                // 根据档位标签找到对应索引
                int tierIdx = -1;
                for (int j = 0; j < f.resolutionTiers.size(); j++) {
                    if (f.resolutionTiers.get(j).label.equals(tier.label)) {
                        tierIdx = j;
                        break;
                    }
                }
                if (tierIdx >= 0) {
                    // commit() writes synchronously, so this call blocks until the value is
                    // stored.
                    f.requireContext().getApplicationContext()
                            .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                            .edit().putInt("usb_resolution_tier", D.j_2.d(tierIdx, 0, 3)).commit();
                }
                // Picking a tier always turns usb_force_default_size off, whether or not a tier
                // index was saved above.
                f.requireContext().getApplicationContext()
                        .getSharedPreferences("galneto_settings", Context.MODE_PRIVATE)
                        .edit().putBoolean("usb_force_default_size", false).commit();
                // Fallback state, the recovery stage and the connect counter are reset, and
                // lowBandwidth is set to true, so every tier change starts from the same state.
                f.engine.clearFallback();
                f.recoveryStage = 0;
                f.lowBandwidth = true;
                f.connectAttempts = 0;
                f.updateResolutionText();
                // The live preview is resized only for an opened USB camera. Otherwise only the
                // saved settings and the resolution text change.
                if (f.cameraMode == ConnectionMode.USB && f.cameraOpened) {
                    String from = "切换分辨率" + " " + tier.label + " (" + tier.width + "x" + tier.height + "@" + tier.fps + ")，同进程 stopPreview/setPreviewSize/startPreview";
                    U2.p_2.u0(new T2.b_2("tier", tier.label), new T2.b_2("newW", tier.width), new T2.b_2("newH", tier.height));
                    // UvcEngine.changePreviewSize：同进程切换预览尺寸
                    UvcEngine engine = f.engine;
                    int targetWidth = tier.width;
                    int targetHeight = tier.height;
                    int targetFps = tier.fps;
                    // The engine's own cameraOpened flag is checked separately. When it is false,
                    // no size change is tried, but the fragment's preview fields below are still
                    // updated.
                    if (engine.cameraOpened) {
                        List<Size> supportedSizes;
                        try {
                            CameraHelper helper = engine.cameraHelper;
                            // A missing helper and a throwing query both leave the list null,
                            // which leads to the no-match log below.
                            supportedSizes = helper != null ? helper.getSupportedSizeList() : null;
                        } catch (Throwable throwable) {
                            supportedSizes = null;
                        }
                        Size exactMatch = null;
                        if (supportedSizes != null) {
                            for (Size candidate : supportedSizes) {
                                // An exact match needs width, height and fps all to be equal.
                                if (candidate.width == targetWidth && candidate.height == targetHeight && candidate.fps == targetFps) {
                                    exactMatch = candidate;
                                    break;
                                }
                            }
                            // Example: the target is 1280x720@30 and the camera supports
                            // 1280x720@15 and 1280x720@25. The loop picks the 25 fps entry. If no
                            // 1280x720 entry exists at all, exactMatch stays null.
                            if (exactMatch == null) {
                                // 没有完全匹配时取同尺寸下帧率最高的
                                for (Size candidate : supportedSizes) {
                                    if (candidate.width == targetWidth && candidate.height == targetHeight
                                            && (exactMatch == null || exactMatch.fps < candidate.fps)) {
                                        exactMatch = candidate;
                                    }
                                }
                            }
                        }
                        if (exactMatch == null) {
                            // The size list is queried again only to put it into the debug
                            // message. A null list or a null join result is logged as "null".
                            List<Size> listed;
                            try {
                                CameraHelper helper = engine.cameraHelper;
                                listed = helper != null ? helper.getSupportedSizeList() : null;
                            } catch (Throwable throwable) {
                                listed = null;
                            }
                            String string;
                            if (listed == null || (string = CollectionUtils.joinToString(listed, ",", new ValueFormatter(0), 30)) == null) {
                                string = "null";
                            }
                            Logger.debug("CAM", "UvcEngine.changePreviewSize", "no matching size for " + targetWidth + "x" + targetHeight + "@" + targetFps + ", supportedSizeList=[" + string + "]");
                        } else {
                            // The helper is read again before each of stop, set and start, and
                            // each call is skipped if the helper is null. frameWidth and
                            // frameHeight change only if none of these calls throws.
                            try {
                                CameraHelper helper = engine.cameraHelper;
                                if (helper != null) {
                                    helper.stopPreview();
                                }
                                helper = engine.cameraHelper;
                                if (helper != null) {
                                    helper.setPreviewSize(exactMatch);
                                }
                                helper = engine.cameraHelper;
                                if (helper != null) {
                                    helper.startPreview();
                                }
                                engine.frameWidth = exactMatch.width;
                                engine.frameHeight = exactMatch.height;
                                Logger.debug("CAM", "UvcEngine.changePreviewSize", "切档成功 " + exactMatch.width + "x" + exactMatch.height + "@" + exactMatch.fps + " type=" + exactMatch.type);
                            } catch (Throwable th) {
                                // When this fails, the engine's frame size keeps its old values,
                                // yet the fragment fields below still take the tier's size.
                                Logger.debug("CAM", "UvcEngine.changePreviewSize", "切档异常 " + targetWidth + "x" + targetHeight + "@" + targetFps + ": " + app.crash.Logger.ThrowableFormatter.format(th));
                            }
                        }
                    }
                    // These fields take the requested tier size, not the matched size, even when
                    // no supported size matched.
                    f.previewWidth = tier.width;
                    f.previewHeight = tier.height;
                    f.previewFps = tier.fps;
                    f.applyUsbPreviewTransform();
                    f.showMessage("OPENED", 8000L);
                }
                break;
            }
            default: {
                // Item id 1 sets category 1, and every other id, including 2, sets category 0.
                int category = item.getItemId() == 1 ? 1 : 0;
                ExpressRecord r = (ExpressRecord) owner;
                // Id 2 forces the update and the cleanup even when the record's category is
                // already 0.
                if (category != r.category || item.getItemId() == 2) {
                    RecordsFragment f = (RecordsFragment) fragment;
                    Context ctx = f.requireContext();
                    long recordId = r.recordId;
                    // 更新分类
                    try {
                        ContentValues values = new ContentValues();
                        values.put("category", category);
                        // Only the row whose id equals recordId changes. Database errors are
                        // swallowed, and cleanupExpired() still runs afterwards.
                        ExpressRepository.getDatabase(ctx).update("express", values, "id=?", new String[]{String.valueOf(recordId)});
                    } catch (Throwable ignored) {
                    }
                    f.cleanupExpired();
                }
                break;
            }
        }
        return true;
    }

}
