/*
 * Handles one USB permission broadcast for one device and ignores answers for other devices. It
 * then tears down the pending request on the fragment and leaves the next step to a TaskRunnable
 * that carries the same device, attempt and callback.
 */
package app.galneto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbDevice;

import app.crash.Logger;
import app.scan.TaskRunnable;
import app.uvc.DeferredCallback;

/**
 * Answer of the system USB permission dialog for one device (registered by
 * UsbCameraFragment.requestUsbPermission, at most one at a time as usbPermissionReceiver). On the
 * answer it unregisters itself, ends the pending request and posts the permission re-check
 * (TaskRunnable kind 1), which connects (callback.proceed) once UsbManager reports the permission
 * and asks again with attempt + 1 otherwise.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbCameraFragment fragment;
    public final UsbDevice device;
    public final int attempt;
    public final DeferredCallback callback;

    public UsbPermissionReceiver(UsbCameraFragment fragment, UsbDevice device, int attempt, DeferredCallback callback) {
        this.fragment = fragment;
        this.device = device;
        this.attempt = attempt;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing intent or extra gives null. A null on either side skips the device match, so
        // such an answer is accepted.
        UsbDevice answered = intent != null ? (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
        // An answer for another device is not this request's.
        if (answered != null && device != null && !answered.getDeviceName().equals(device.getDeviceName())) {
            return;
        }
        // A missing intent or extra counts as denied. granted feeds only the log line.
        boolean granted = intent != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        Logger.d("CAM", "UsbCameraFragment.usbPermissionResult", "USB 权限结果 granted=" + granted + " attempt=" + attempt);
        // Unregistering and clearing the pending flag come before the post, so the re-check can
        // register a new receiver for its next attempt.
        fragment.unregisterUsbPermissionReceiver();
        fragment.setUsbPermissionPending(false);
        fragment.mainHandler.post(new TaskRunnable(fragment, this, attempt, callback, device));
    }
}
