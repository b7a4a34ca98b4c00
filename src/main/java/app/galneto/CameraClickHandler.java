/*
 * Routes clicks on the camera screen to a UsbCameraFragment. Each handler instance serves one
 * control, chosen by an integer action code. A click reads and changes fields on the shared
 * fragment, saves toggles in the "galneto_settings" shared preferences, and then asks the fragment
 * to refresh its controls, icons or layout. Choices with several options open a popup menu or a
 * single-choice dialog. Their listener gets the fragment and the filtered option list, so the
 * picked position maps back to a tier or mode. The fragment's isRecording flag blocks or changes
 * several of the actions.
 */
package app.galneto;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.miriza.sellerhelper.MainActivity;
import com.miriza.sellerhelper.R;

import app.auth.DialogClickListener;
import app.camera.util.CameraUiUtils;
import kotlin.collections.CollectionsKt;
import app.collections.CollectionUtils;
import app.crash.Logger;
import app.databinding.CameraLayoutBinding;
import galneto.CameraHost;
import app.compat.AlertBuilder;
import app.dialog.DialogParams;
import text.StringFormatter;
import app.uvc.EngineSize;
import app.uvc.UvcEngine;
import app.uvc.ValueFormatter;
import app.video.QualityLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state beyond its two final fields. The action code picks the branch in onClick, and the
 * fragment is the only object that branch reads and changes. Codes 0 to 11 have their own
 * branches, and every other value falls to the mirror toggle.
 */
public final class CameraClickHandler implements View.OnClickListener {
    public final int action;
    public final UsbCameraFragment fragment;

    public CameraClickHandler(UsbCameraFragment usbCameraFragment, int action) {
        this.action = action;
        this.fragment = usbCameraFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int indexOf;
        // Every branch ends in a return, so one action runs per click. This holds even though the
        // nested switch in case 5 has no break statements.
        switch (this.action) {
            case 0:
                Context requireContext = this.fragment.requireContext();
                // Starts the activity built by CameraUiUtils.createAuthIntent with a plain
                // startActivity, so no result comes back to the fragment. DialogClickHandler kind
                // 0 instead launches the same intent through authCallback.
                this.fragment.startActivity(CameraUiUtils.createAuthIntent(requireContext));
                return;
            case 1:
                UsbCameraFragment usbCameraFragment = this.fragment;
                Context requireContext2 = usbCameraFragment.requireContext();
                boolean wasShown = true;
                // The scan-frame setting reads as true when the key is unset, so the first toggle
                // on a fresh preference file writes false.
                if (!requireContext2.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("show_scan_frame", true)) {
                    wasShown = false;
                }
                boolean showScanFrame = !wasShown;
                Context requireContext3 = usbCameraFragment.requireContext();
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the refresh calls below already see the flipped value if they read
                // this key.
                requireContext3.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("show_scan_frame", showScanFrame).apply();
                usbCameraFragment.updateScanFrameStyle();
                usbCameraFragment.updateControls();
                return;
            case 2:
                UsbCameraFragment usbCameraFragment2 = this.fragment;
                // The click is silently ignored unless the fragment is in USB mode with the camera
                // both opened and connected.
                if (usbCameraFragment2.cameraMode == ConnectionMode.USB && usbCameraFragment2.cameraOpened && usbCameraFragment2.usbConnected) {
                    // The fragment's fullscreenPreferred field holds the auto-focus state here. It
                    // is flipped, saved under "usb_auto_focus" and passed to
                    // UvcEngine.applyAutoFocus, and the toast text follows the new value.
                    usbCameraFragment2.fullscreenPreferred = !usbCameraFragment2.fullscreenPreferred;
                    Context requireContext4 = usbCameraFragment2.requireContext();
                    requireContext4.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("usb_auto_focus", usbCameraFragment2.fullscreenPreferred).apply();
                    UvcEngine.applyAutoFocus(usbCameraFragment2.engine, usbCameraFragment2.fullscreenPreferred);
                    usbCameraFragment2.updateFullscreenIcon();
                    usbCameraFragment2.showToast(0, usbCameraFragment2.getString(usbCameraFragment2.fullscreenPreferred ? R.string.usb_af_on : R.string.usb_af_off));
                    return;
                }
                return;
            case 3:
                UsbCameraFragment usbCameraFragment3 = this.fragment;
                Context requireContext5 = usbCameraFragment3.requireContext();
                // The popup anchors on the clicked view. Item ids are what the selection listener
                // receives: video is 0 and photo is 1.
                PopupMenu popupMenu = new PopupMenu(requireContext5, view);
                popupMenu.getMenu().add(0, 0, 0, R.string.capture_mode_video);
                popupMenu.getMenu().add(0, 1, 1, R.string.capture_mode_photo);
                // Making group 0 exclusive lets at most one item show a check mark, so the current
                // mode reads as a radio choice.
                popupMenu.getMenu().setGroupCheckable(0, true, true);
                // Any capture mode other than PHOTO marks the video item, id 0.
                if (usbCameraFragment3.captureMode == CaptureMode.PHOTO) {
                    indexOf = 1;
                } else {
                    indexOf = 0;
                }
                MenuItem findItem = popupMenu.getMenu().findItem(indexOf);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
                // CaptureMenuClickListener with code 0 handles the capture-mode choice; code 1
                // serves the tag menu in case 7.
                popupMenu.setOnMenuItemClickListener(new CaptureMenuClickListener(usbCameraFragment3, 0));
                popupMenu.show();
                return;
            case 4:
                UsbCameraFragment usbCameraFragment4 = this.fragment;
                // While recording, the camera stops only after confirmation: the positive button's
                // DialogClickHandler kind 1 calls stopCapture, and the negative button only
                // dismisses. With no recording running, stopCapture runs at once.
                if (usbCameraFragment4.isRecording.get()) {
                    Context requireContext6 = usbCameraFragment4.requireContext();
                    AlertBuilder alertBuilder = new AlertBuilder(requireContext6);
                    DialogParams dialogParams = (DialogParams) alertBuilder.params;
                    dialogParams.title = "结束录制";
                    dialogParams.message = "正在录制，是否结束录制并关闭摄像头？";
                    alertBuilder.setPositiveButton("结束并关闭", new DialogClickHandler(usbCameraFragment4, 1));
                    alertBuilder.setNegativeButton("取消", null);
                    alertBuilder.show();
                    return;
                }
                usbCameraFragment4.stopCapture();
                return;
            case 5:
                UsbCameraFragment usbCameraFragment5 = this.fragment;
                List<Integer> tierIndices = null;
                // The branch depends on cameraMode's position in its enum. Ordinal 1 reads sizes
                // from the UVC engine, ordinal 2 uses the device's quality levels, and any other
                // ordinal shows the no-camera toast.
                switch (usbCameraFragment5.cameraMode.ordinal()) {
                    default:
                        String string = usbCameraFragment5.getString(R.string.no_camera_available);
                        usbCameraFragment5.showToast(0, string);
                        return;
                    case 1:
                        // With an empty size list there is nothing to filter against, so a toast
                        // replaces the menu.
                        List<EngineSize> supportedSizes = usbCameraFragment5.engine.getSupportedSizes();
                        if (supportedSizes.isEmpty()) {
                            usbCameraFragment5.showToast(0, "未读取到分辨率列表");
                            return;
                        }
                        List<ResolutionTier> list = usbCameraFragment5.resolutionTiers;
                        ArrayList arrayList = new ArrayList();
                        // Keeps each tier that at least one supported size matches, in
                        // resolutionTiers order. The break stops at the first matching size, so a
                        // tier is added once even when, say, both 1920x1080 and 1080x1920 are
                        // supported.
                        for (Object obj : list) {
                            ResolutionTier resolutionTier = (ResolutionTier) obj;
                            Iterator it = supportedSizes.iterator();
                            while (it.hasNext()) {
                                EngineSize engineSize = (EngineSize) it.next();
                                int sizeWidth = engineSize.width;
                                int tierWidth = resolutionTier.width;
                                int sizeHeight = engineSize.height;
                                int tierHeight = resolutionTier.height;
                                // the size matches the tier in either orientation
                                if ((sizeWidth == tierWidth && sizeHeight == tierHeight) || (sizeWidth == tierHeight && sizeHeight == tierWidth)) {
                                    arrayList.add(obj);
                                    break;
                                }
                            }
                        }
                        // None of the standard tiers matched a supported size, so no menu is
                        // shown.
                        if (arrayList.isEmpty()) {
                            usbCameraFragment5.showToast(0, "当前摄像头不支持 720P/1080P/2K/4K 标准档位");
                            return;
                        } else {
                            // labels[i] is the label of the i-th filtered tier, so menu ids,
                            // positions and labels all line up with arrayList.
                            ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                            for (Object tier : arrayList) {
                                arrayList3.add(((ResolutionTier) tier).label);
                            }
                            String[] labels = (String[]) arrayList3.toArray(new String[0]);
                            // The current tier is looked up in the full tier list by exact width
                            // and height only, unlike the filter above, which also accepts swapped
                            // sides. A preview of 1080x1920 therefore finds no 1920x1080 tier
                            // here.
                            ResolutionTier currentTier = null;
                            for (ResolutionTier tier : list) {
                                if (tier.width == usbCameraFragment5.previewWidth && tier.height == usbCameraFragment5.previewHeight) {
                                    currentTier = tier;
                                    break;
                                }
                            }
                            // Tiers are matched by label. With no current tier the comparison is
                            // against null, which equals no label, so the index stays -1 and falls
                            // back to the first item. Example: two filtered tiers with the preview
                            // at the second one's size give checkedIndex 1.
                            int checkedIndex = -1;
                            int position = 0;
                            for (Object tier : arrayList) {
                                if (((ResolutionTier) tier).label.equals(currentTier != null ? currentTier.label : null)) {
                                    checkedIndex = position;
                                    break;
                                }
                                position++;
                            }
                            if (checkedIndex < 0) {
                                checkedIndex = 0;
                            }
                            // The popup uses the app's popup theme overlay and anchors on the
                            // resolution button, not the clicked view, so it opens there whichever
                            // view triggered this action.
                            ContextThemeWrapper themedContext = new ContextThemeWrapper(usbCameraFragment5.requireContext(), R.style.ThemeOverlay_App_PopupMenu);
                            CameraLayoutBinding resolutionBinding = usbCameraFragment5.binding;
                            MaterialButton resolutionButton = resolutionBinding.resolutionButton;
                            PopupMenu popupMenu3 = new PopupMenu(themedContext, resolutionButton);
                            // Item id and order both equal the index into arrayList.
                            // MultiMenuClickListener receives that same list below to map a choice
                            // back to its tier.
                            for (int index = 0; index < arrayList.size(); index++) {
                                popupMenu3.getMenu().add(0, index, index, labels[index]);
                            }
                            popupMenu3.getMenu().setGroupCheckable(0, true, true);
                            // getItem looks up by position, and after the fallback checkedIndex
                            // lies between 0 and arrayList.size()-1, so it names an existing item.
                            MenuItem checkedItem = popupMenu3.getMenu().getItem(checkedIndex);
                            if (checkedItem != null) {
                                checkedItem.setChecked(true);
                            }
                            popupMenu3.setOnMenuItemClickListener(new MultiMenuClickListener(arrayList, usbCameraFragment5, 0));
                            popupMenu3.show();
                            return;
                        }
                    case 2:
                        List<QualityLevel> list2 = usbCameraFragment5.deviceList;
                        List<ResolutionTier> list3 = usbCameraFragment5.resolutionTiers;
                        // With a non-empty device quality list, tier indices are kept by a fixed
                        // rule: index 0 needs HD or SD, index 1 needs FHD, and every index from 2
                        // up needs UHD. Example: qualities [FHD, HD] with four tiers keep indices
                        // 0 and 1. A null or empty list keeps every tier index.
                        if (list2 != null && !list2.isEmpty()) {
                            tierIndices = new ArrayList<>();
                            for (Integer num : CollectionsKt.getIndices(list3)) {
                                int intValue = num.intValue();
                                if (intValue != 0) {
                                    if (intValue != 1) {
                                        if (!list2.contains(QualityLevel.UHD)) {
                                            continue;
                                        }
                                    } else if (!list2.contains(QualityLevel.FHD)) {
                                        continue;
                                    }
                                } else if (!list2.contains(QualityLevel.HD) && !list2.contains(QualityLevel.SD)) {
                                    continue;
                                }
                                tierIndices.add(num);
                            }
                        } else {
                            tierIndices = CollectionUtils.toList(CollectionsKt.getIndices(list3));
                        }
                        // The list is empty when the device qualities meet none of the rules or
                        // when resolutionTiers itself is empty. This toast passes 1 to showToast,
                        // where the others pass 0.
                        if (tierIndices.isEmpty()) {
                            usbCameraFragment5.showToast(1, "未读取到内置相机支持的档位，请先打开一次内置相机");
                            return;
                        }
                        if (list2 != null && !list2.isEmpty()) {
                            String message = StringFormatter.concat("本机内置相机支持档位: ", CollectionUtils.joinToString(list2, "/", new ValueFormatter(7), 30));
                            File file = Logger.logFile;
                        }
                        // Labels come from resolutionTiers at the kept indices, so dialog position
                        // p shows tier tierIndices.get(p).
                        Iterable indexIterable = tierIndices;
                        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(indexIterable, 10));
                        Iterator it2 = indexIterable.iterator();
                        while (it2.hasNext()) {
                            arrayList2.add(list3.get(((Number) it2.next()).intValue()).label);
                        }
                        Object[] array = arrayList2.toArray(new String[0]);
                        CharSequence[] charSequenceArr = (CharSequence[]) array;
                        // The fragment's current tier index is searched among the kept indices. If
                        // that tier was filtered out, the first entry is preselected.
                        int indexOf2 = tierIndices.indexOf(usbCameraFragment5.resolutionTierIndex);
                        if (indexOf2 < 0) {
                            indexOf2 = 0;
                        }
                        Context requireContext7 = usbCameraFragment5.requireContext();
                        AlertBuilder alertBuilder2 = new AlertBuilder(requireContext7);
                        String string2 = usbCameraFragment5.getString(R.string.select_resolution);
                        DialogParams dialogParams2 = (DialogParams) alertBuilder2.params;
                        dialogParams2.title = string2;
                        // DialogClickListener gets tierIndices together with the fragment, so a
                        // clicked position can be turned back into an index into resolutionTiers.
                        DialogClickListener dialogClickListener = new DialogClickListener(1, tierIndices, usbCameraFragment5);
                        dialogParams2.items = charSequenceArr;
                        dialogParams2.itemClickListener = dialogClickListener;
                        dialogParams2.checkedItem = indexOf2;
                        dialogParams2.singleChoice = true;
                        alertBuilder2.show();
                        return;
                }
            case 6:
                UsbCameraFragment usbCameraFragment6 = this.fragment;
                // Audio can be toggled only for a USB camera and only while not recording. Both
                // refusals show a toast and change nothing.
                if (usbCameraFragment6.cameraMode != ConnectionMode.USB) {
                    String string3 = usbCameraFragment6.getString(R.string.no_camera_available);
                    usbCameraFragment6.showToast(0, string3);
                    return;
                }
                if (usbCameraFragment6.isRecording.get()) {
                    String string4 = usbCameraFragment6.getString(R.string.audio_change_after_recording);
                    usbCameraFragment6.showToast(0, string4);
                    return;
                }
                usbCameraFragment6.recordAudio = !usbCameraFragment6.recordAudio;
                usbCameraFragment6.updateCaptureButtonText();
                String string5 = usbCameraFragment6.getString(R.string.audio_change_after_recording);
                usbCameraFragment6.showToast(0, string5);
                try {
                    // reopenPending is raised before closeCamera, so it is already set while the
                    // close runs. If closeCamera throws, the flag is cleared and the error message
                    // is shown, while recordAudio keeps its flipped value.
                    usbCameraFragment6.reopenPending = true;
                    usbCameraFragment6.engine.closeCamera();
                    return;
                } catch (Exception e) {
                    usbCameraFragment6.reopenPending = false;
                    usbCameraFragment6.showToast(0, "切换音频失败: " + e.getMessage());
                    return;
                }
            case 7:
                UsbCameraFragment usbCameraFragment7 = this.fragment;
                PopupMenu popupMenu2 = new PopupMenu(new ContextThemeWrapper(usbCameraFragment7.requireContext(), R.style.ThemeOverlay_App_PopupMenu), view);
                popupMenu2.getMenu().add(0, 0, 0, R.string.tag_separate);
                popupMenu2.getMenu().add(0, 1, 1, R.string.tag_same);
                popupMenu2.getMenu().setGroupCheckable(0, true, true);
                Menu menu = popupMenu2.getMenu();
                Context requireContext8 = usbCameraFragment7.requireContext();
                // The checked item is the one whose id equals the stored "tag_index", which
                // defaults to 0, the separate option. A stored value other than 0 or 1 matches no
                // item and leaves the menu unchecked.
                MenuItem findItem2 = menu.findItem(requireContext8.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0));
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
                popupMenu2.setOnMenuItemClickListener(new CaptureMenuClickListener(usbCameraFragment7, 1));
                popupMenu2.show();
                return;
            case 8:
                UsbCameraFragment usbCameraFragment8 = this.fragment;
                usbCameraFragment8.capture(usbCameraFragment8.isRecording.get() ? usbCameraFragment8.customFileName : null);
                return;
            case 9:
                long currentTimeMillis = System.currentTimeMillis();
                UsbCameraFragment usbCameraFragment9 = this.fragment;
                // Debounces the record button: a click within 2000 ms of the last accepted one is
                // dropped, and only accepted clicks move the timestamp. Example: after a click
                // accepted at 10000 ms, one at 11500 is ignored and one at 12000 passes.
                if (currentTimeMillis - usbCameraFragment9.lastRecordClickMillis >= 2000) {
                    usbCameraFragment9.lastRecordClickMillis = currentTimeMillis;
                    usbCameraFragment9.handleRecordClick(null);
                    return;
                }
                return;
            case 10:
                UsbCameraFragment usbCameraFragment10 = this.fragment;
                // When already fullscreen, this branch leaves it using the same steps as case 11;
                // otherwise it calls enterFullscreen(false).
                if (usbCameraFragment10.fullscreen) {
                    // Leaving fullscreen is refused for the built-in camera while recording; a USB
                    // recording does not block it.
                    if (usbCameraFragment10.cameraMode == ConnectionMode.BUILTIN && usbCameraFragment10.isRecording.get()) {
                        usbCameraFragment10.showToast(0, "请先停止录制再退出全屏");
                        return;
                    }
                    usbCameraFragment10.fullscreen = false;
                    Context requireContext9 = usbCameraFragment10.requireContext();
                    // The saved preference is cleared together with the field, so both say not
                    // fullscreen.
                    requireContext9.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("fullscreen_preferred", false).apply();
                    Activity activity10 = usbCameraFragment10.getActivity();
                    if (activity10 != null) {
                        // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED. It releases any
                        // orientation lock so the system chooses the orientation again.
                        activity10.setRequestedOrientation(-1);
                    }
                    usbCameraFragment10.setSystemBarsLight(false);
                    usbCameraFragment10.hideStatusBanner();
                    CameraLayoutBinding binding1 = usbCameraFragment10.binding;
                    if (binding1 != null) {
                        // 8 is View.GONE and 0 is View.VISIBLE: the overlay is removed, and the
                        // recording indicator stays visible only while a recording runs.
                        binding1.fullscreenOverlay.setVisibility(8);
                    }
                    CameraLayoutBinding binding2 = usbCameraFragment10.binding;
                    if (binding2 != null) {
                        binding2.recordingIndicator.setVisibility(usbCameraFragment10.isRecording.get() ? 0 : 8);
                    }
                    usbCameraFragment10.applyLayoutMode(false);
                    CameraLayoutBinding binding3 = usbCameraFragment10.binding;
                    binding3.captureButton.setText(usbCameraFragment10.getString(R.string.capture));
                    CameraLayoutBinding binding4 = usbCameraFragment10.binding;
                    binding4.fullscreenExitButton.setVisibility(8);
                    // A disabled OnBackPressedCallback is skipped, so back presses return to
                    // default handling once fullscreen is left.
                    OnBackPressedCallback callback10 = usbCameraFragment10.backPressCallback;
                    if (callback10 != null) {
                        callback10.setEnabled(false);
                    }
                    if (usbCameraFragment10.cameraMode == ConnectionMode.BUILTIN) {
                        // Both tasks run later on the main handler: code 13 only for the built-in
                        // camera after 600 ms, and code 14 after 700 ms. When both are posted, 13
                        // runs first.
                        usbCameraFragment10.mainHandler.postDelayed(new UsbCameraTask(usbCameraFragment10, 13), 600L);
                    }
                    usbCameraFragment10.mainHandler.postDelayed(new UsbCameraTask(usbCameraFragment10, 14), 700L);
                    usbCameraFragment10.updateControls();
                    usbCameraFragment10.refreshAuthVisibility();
                    FragmentActivity fragmentActivity10 = usbCameraFragment10.getActivity();
                    // The bottom navigation reappears only when the host activity is a CameraHost,
                    // which is then cast to MainActivity to reach bottomNav.
                    if (fragmentActivity10 instanceof CameraHost) {
                        ((MainActivity) fragmentActivity10).bottomNav.setVisibility(0);
                    }
                    return;
                }
                usbCameraFragment10.enterFullscreen(false);
                return;
            // Exits fullscreen without checking the fullscreen flag. It repeats the exit steps of
            // case 10, including the refusal during a built-in recording.
            case 11:
                UsbCameraFragment usbCameraFragment11 = this.fragment;
                if (usbCameraFragment11.cameraMode == ConnectionMode.BUILTIN && usbCameraFragment11.isRecording.get()) {
                    usbCameraFragment11.showToast(0, "请先停止录制再退出全屏");
                    return;
                }
                usbCameraFragment11.fullscreen = false;
                Context requireContext10 = usbCameraFragment11.requireContext();
                requireContext10.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean("fullscreen_preferred", false).apply();
                Activity activity11 = usbCameraFragment11.getActivity();
                if (activity11 != null) {
                    activity11.setRequestedOrientation(-1);
                }
                usbCameraFragment11.setSystemBarsLight(false);
                usbCameraFragment11.hideStatusBanner();
                CameraLayoutBinding binding5 = usbCameraFragment11.binding;
                if (binding5 != null) {
                    binding5.fullscreenOverlay.setVisibility(8);
                }
                CameraLayoutBinding binding6 = usbCameraFragment11.binding;
                if (binding6 != null) {
                    binding6.recordingIndicator.setVisibility(usbCameraFragment11.isRecording.get() ? 0 : 8);
                }
                usbCameraFragment11.applyLayoutMode(false);
                CameraLayoutBinding binding7 = usbCameraFragment11.binding;
                binding7.captureButton.setText(usbCameraFragment11.getString(R.string.capture));
                CameraLayoutBinding binding8 = usbCameraFragment11.binding;
                binding8.fullscreenExitButton.setVisibility(8);
                OnBackPressedCallback callback11 = usbCameraFragment11.backPressCallback;
                if (callback11 != null) {
                    callback11.setEnabled(false);
                }
                if (usbCameraFragment11.cameraMode == ConnectionMode.BUILTIN) {
                    usbCameraFragment11.mainHandler.postDelayed(new UsbCameraTask(usbCameraFragment11, 13), 600L);
                }
                usbCameraFragment11.mainHandler.postDelayed(new UsbCameraTask(usbCameraFragment11, 14), 700L);
                usbCameraFragment11.updateControls();
                usbCameraFragment11.refreshAuthVisibility();
                FragmentActivity fragmentActivity11 = usbCameraFragment11.getActivity();
                if (fragmentActivity11 instanceof CameraHost) {
                    ((MainActivity) fragmentActivity11).bottomNav.setVisibility(0);
                }
                return;
            default:
                UsbCameraFragment usbCameraFragment12 = this.fragment;
                // With no camera mode set, mirroring is left unchanged.
                if (usbCameraFragment12.cameraMode != ConnectionMode.NONE) {
                    // The new value is computed once, before either field changes. The built-in
                    // camera stores it in mirrorBuiltin and any other mode in mirrorUsb.
                    boolean mirrored = !usbCameraFragment12.isMirrored();
                    if (usbCameraFragment12.cameraMode == ConnectionMode.BUILTIN) {
                        usbCameraFragment12.mirrorBuiltin = mirrored;
                    } else {
                        usbCameraFragment12.mirrorUsb = mirrored;
                    }
                    Context requireContext11 = usbCameraFragment12.requireContext();
                    String name = usbCameraFragment12.cameraMode.name();
                    boolean isMirrored = usbCameraFragment12.isMirrored();
                    // The key follows the mode name, matching the field set above: BUILTIN writes
                    // "mirror_builtin" and any other mode "mirror_usb". The value saved is read
                    // back through isMirrored() after the assignment.
                    requireContext11.getApplicationContext().getSharedPreferences("galneto_settings", 0).edit().putBoolean(name.equals(ConnectionMode.BUILTIN.name()) ? "mirror_builtin" : "mirror_usb", isMirrored).apply();
                    usbCameraFragment12.updateRotation();
                    usbCameraFragment12.updateRecordButtonColor();
                    return;
                }
                return;
        }
    }
}
