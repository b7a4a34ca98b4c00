/*
 * A Runnable that carries one deferred UI or camera step, picked by kind, with target, test and a
 * boolean value as its inputs. Kind 0 passes value and test to a UsbCameraActions callback, and
 * kind 1 applies auto-focus through a camera helper's UVC control. Kind 2 reports the outcome of a
 * soft reset on the camera fragment, and kind 3 shows a custom toast. Any other kind re-arms an AE
 * precapture trigger with a fresh pending capture. The second constructor fixes kind 3 for the
 * toast case.
 */
package app.uvc;

import android.content.Context;

import app.camera.CameraStateException;
import app.camera.util.CameraUiUtils;

import app.crash.Logger;

import app.galneto.UsbCameraActions;
import app.galneto.UsbCameraFragment;

import com.herohan.uvcapp.CameraHelper;
import com.serenegiant.usb.UVCControl;

import java.util.HashSet;

import logging.LogHolder;

import app.completer.Completer;

import intrinsics.Checks;

import text.ErrorLogger;

import app.camera2.AePrecaptureTrigger;
import app.camera2.PendingCapture;
import app.camera2.SessionConfigurator;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object test;
    public final boolean value;

    public DeferredRunnable(int kind, Object target, Object test, boolean value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.test = test;
    }

    public DeferredRunnable(Context context, String message, boolean value) {
        this.kind = 3;
        this.target = context;
        this.test = message;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Boxed so the callback receives both flags as Boolean objects.
                Boolean enabled = this.value;
                ((UsbCameraActions) this.target).invoke(enabled, (Boolean) this.test);
                return;
            case 1:
                CameraHelper cameraHelper = (CameraHelper) this.target;
                boolean autoFocus = this.value;
                UvcEngine uvcEngine = (UvcEngine) this.test;
                try {
                    UVCControl uvcControl = cameraHelper.getUVCControl();
                    // Auto-focus is set only when the control exists and isFocusAutoEnable returns
                    // true; otherwise the request is dropped without changing engine state.
                    if (uvcControl != null && uvcControl.isFocusAutoEnable()) {
                        uvcControl.setFocusAuto(autoFocus);
                        Logger.d("CAM", "UvcEngine.applyAutoFocus", "setFocusAuto=" + autoFocus + " OK");
                        return;
                    }
                    ErrorLogger errorLogger = LogHolder.logger;
                    Checks.checkNotNullParameter("applyAutoFocus: 设备不支持 UVC 自动对焦控制，忽略 enabled=" + autoFocus, "msg");
                } catch (Throwable error) {
                    ErrorLogger errorLogger = LogHolder.logger;
                    Checks.checkNotNullParameter("applyAutoFocus(" + autoFocus + ") failed", "msg");
                    // Any failure clears the engine's stored auto-focus state and is not rethrown,
                    // so the posting thread never sees the exception.
                    uvcEngine.autoFocusState = null;
                }
                return;
            case 2:
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) this.target;
                boolean succeeded = this.value;
                String label = (String) this.test;
                // The in-progress flag is cleared first, whether or not the fragment still has a
                // binding.
                usbCameraFragment.softResetInProgress = false;
                if (usbCameraFragment.binding != null) {
                    if (succeeded) {
                        Logger.d("CAM", "UsbCameraFragment.softReset", label + "：软复位成功，等待设备重新枚举后自动重连");
                        usbCameraFragment.showToast(1, "摄像头连接异常，正在自动恢复…");
                        // The timer is removed before it is reposted, so only one copy is queued;
                        // it runs 6000 ms later.
                        usbCameraFragment.mainHandler.removeCallbacks(usbCameraFragment.timerRunnable);
                        usbCameraFragment.mainHandler.postDelayed(usbCameraFragment.timerRunnable, 6000L);
                        return;
                    }
                    // On failure only a toast is shown; no timer is posted.
                    Logger.d("CAM", "UsbCameraFragment.softReset", label + "：软复位失败/平台不支持，回退请拔插提示");
                    usbCameraFragment.showToast(1, "自动恢复失败，请拔下并重新插入 USB 摄像头");
                    return;
                }
                return;
            case 3:
                CameraUiUtils.showCustomToast((Context) this.target, (String) this.test, this.value);
                return;
            default:
                AePrecaptureTrigger aePrecaptureTrigger = (AePrecaptureTrigger) this.target;
                boolean newEnabled = this.value;
                Completer completer = (Completer) this.test;
                SessionConfigurator sessionConfigurator = aePrecaptureTrigger.configurator;
                PendingCapture pendingCapture = aePrecaptureTrigger.pending;
                ((HashSet) sessionConfigurator.sessions.set).remove(pendingCapture);
                aePrecaptureTrigger.enabled = newEnabled;
                // If the trigger is inactive, the completer fails with CameraStateException and
                // nothing is submitted; the enabled flag has already been updated.
                if (!aePrecaptureTrigger.active) {
                    completer.setException(new CameraStateException("Camera is not active."));
                    return;
                }
                // The new capture is stamped with the configurator's current timestamp, stored as
                // pending, then submitted.
                long timestamp = sessionConfigurator.getTimestamp();
                PendingCapture nextCapture = new PendingCapture(aePrecaptureTrigger, timestamp, completer);
                aePrecaptureTrigger.pending = nextCapture;
                sessionConfigurator.submit(nextCapture);
                return;
        }
    }
}
