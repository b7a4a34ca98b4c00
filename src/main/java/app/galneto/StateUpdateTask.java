/*
 * Applies state changes to UsbCameraFragment chosen by mode, using one boolean whose meaning
 * depends on the mode. Mode 0 shows or hides the hint bar. Mode 1 resets controls during a USB
 * connection. Mode 2 refreshes the activation check and posts a mode-0 task with the result. Mode
 * 3 and higher finish a stopped recording, and the higher modes also refresh the UI and log the
 * time taken. The two constructors differ only in argument order and build the same object.
 */
package app.galneto;

import android.content.Context;

import app.analytics.Analytics;
import app.auth2.AuthManager;
import app.crash.Logger;
import app.databinding.CameraLayoutBinding;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class StateUpdateTask implements Runnable {
    public final boolean flag;
    public final int mode;
    public final UsbCameraFragment fragment;

    public StateUpdateTask(UsbCameraFragment usbCameraFragment, boolean z, int i) {
        this.mode = i;
        this.fragment = usbCameraFragment;
        this.flag = z;
    }

    public StateUpdateTask(boolean z, UsbCameraFragment usbCameraFragment, int i) {
        this.mode = i;
        this.flag = z;
        this.fragment = usbCameraFragment;
    }

    @Override
    public final void run() {
        String str;
        int mode = this.mode;
        boolean z = this.flag;
        UsbCameraFragment fragment = this.fragment;
        // Starts as 8 (View.GONE); only mode 0 can change it to 0 (View.VISIBLE).
        int visibility = 8;
        switch (mode) {
            case 0:
                CameraLayoutBinding binding = fragment.binding;
                if (binding != null) {
                    // The bar is shown only when the flag is true and a connection mode is set;
                    // with ConnectionMode.NONE it stays hidden even when the flag is true.
                    if (z && fragment.cameraMode != ConnectionMode.NONE) {
                        visibility = 0;
                    }
                    binding.hintBar.setVisibility(visibility);
                    fragment.updateHintLayout(z);
                    return;
                }
                return;
            case 1:
                // Skipped unless a USB connection is in progress and the binding still exists, so
                // a task that arrives after the view is gone does nothing.
                if (fragment.usbConnecting && fragment.binding != null) {
                    fragment.resetControls();
                    fragment.updateControls();
                    if (z) {
                        fragment.capturing = false;
                        // When the flag is true, capturing is cleared and UsbCameraTask mode 29
                        // runs 800 ms later on the main handler.
                        fragment.mainHandler.postDelayed(new UsbCameraTask(fragment, 29), 800);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                long currentTimeMillis = System.currentTimeMillis();
                try {
                    Context requireContext = fragment.requireContext();
                    Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
                    boolean needsActivation = AuthManager.INSTANCE.needsActivation(requireContext);
                    // previewReady stores the needsActivation result unchanged, and
                    // lastProbeMillis marks when the probe finished.
                    fragment.previewReady = needsActivation;
                    fragment.lastProbeMillis = System.currentTimeMillis();
                    str = "授权缓存刷新完成 restricted=" + needsActivation + " cost=" + (System.currentTimeMillis() - currentTimeMillis) + "ms";
                    Analytics.fieldsOf(new Pair<>("restricted", Boolean.valueOf(needsActivation)), new Pair<>("costMs", Long.valueOf(System.currentTimeMillis() - currentTimeMillis)));
                    File logFile = Logger.logFile;
                    // The result goes to mode 0 on the main handler, which uses it to show or hide
                    // the hint bar.
                    fragment.mainHandler.post(new StateUpdateTask(fragment, needsActivation, 0));
                    return;
                } catch (Exception e) {
                    // Back-date the probe time on forced refreshes so the next probe comes sooner
                    fragment.lastProbeMillis = z ? System.currentTimeMillis() - 2500 : System.currentTimeMillis();
                    str = "授权缓存刷新异常放行 cost=" + (System.currentTimeMillis() - currentTimeMillis) + "ms err=" + e.getClass().getSimpleName() + ":" + e.getMessage();
                    Analytics.fieldOf(new Pair<>("error", e.getClass().getSimpleName() + ":" + e.getMessage()));
                    File logFile = Logger.logFile;
                    return;
                } finally {
                    // probeRunning is reset whether the probe succeeded or threw, so it never
                    // stays set after a failure.
                    fragment.probeRunning.set(false);
                }
            case 3:
                if (z) {
                    if (fragment.binding != null) {
                        fragment.onRecordStopped(true);
                    }
                    // customFileName is cleared whenever the flag is true, even when the binding
                    // is already gone.
                    fragment.customFileName = null;
                    return;
                }
                return;
            default:
                long stopStartMillis = System.currentTimeMillis();
                if (z) {
                    if (fragment.binding != null) {
                        fragment.onRecordStopped(true);
                    }
                    fragment.customFileName = null;
                }
                // refreshUi runs whatever the flag is, and the logged time covers both
                // onRecordStopped and refreshUi.
                fragment.refreshUi();
                Logger.d("PERF", "UsbCameraFragment.onRecordStopped", "结束录制UI耗时=" + (System.currentTimeMillis() - stopStartMillis) + "ms");
                return;
        }
    }
}
