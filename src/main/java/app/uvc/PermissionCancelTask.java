/*
 * Runs one of two UI reactions on the UsbCameraFragment held as the target of the engine's
 * frameListener, chosen by mode. Mode 1 logs the device and phone details. When the fragment still
 * has a view binding, mode 1 also clears its pending open and cleanup flags, shows a toast, sets
 * cameraMode to NONE and refreshes controls, the USB device and bottom navigation. Mode 0 and
 * every other value call handleDeviceEvent. Nothing happens while frameListener is null.
 */
package app.uvc;

import app.camera.TaggedHandler;

import app.galneto.ConnectionMode;
import app.galneto.UsbCameraFragment;

import android.hardware.usb.UsbDevice;
import android.os.Build;

import app.crash.Logger;

import T2.g_2;

import kotlin.jvm.functions.Function0;

public final class PermissionCancelTask implements Function0<Object> {
    public final UsbDevice device;
    public final UvcEngine engine;
    /**
     * Selects the branch in invoke: 1 runs the denied-permission handling, and any other value
     * runs handleDeviceEvent.
     */
    public final int mode;

    public PermissionCancelTask(UvcEngine uvcEngine, UsbDevice usbDevice, int mode) {
        this.mode = mode;
        this.engine = uvcEngine;
        this.device = usbDevice;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        UsbDevice usbDevice = this.device;
        UvcEngine engine = this.engine;
        switch (mode) {
            case 0:
                TaggedHandler taggedHandler = engine.frameListener;
                if (taggedHandler != null) {
                    UsbCameraFragment.handleDeviceEvent((UsbCameraFragment) taggedHandler.target);
                }
                return g_2.c;
            case 1:
                TaggedHandler taggedHandler2 = engine.frameListener;
                if (taggedHandler2 != null) {
                    // Looked up by vendor and product id; true picks the incompatibility toast
                    // over the permission toast, and the value is logged as knownIncompatible.
                    boolean isWhitelistedDevice = UsbCameraFragment.isWhitelistedDevice(usbDevice.getVendorId(), usbDevice.getProductId());
                    Logger.d("CAM", "UsbCameraFragment.onCancel", "USB 权限被拒/取消 device=" + usbDevice.getDeviceName() + " vid=" + UsbCameraFragment.formatVendorId(usbDevice) + " pid=" + UsbCameraFragment.formatProductId(usbDevice) + " brand=" + Build.BRAND + " model=" + Build.MODEL + " hardware=" + Build.HARDWARE + " knownIncompatible=" + isWhitelistedDevice);
                    UsbCameraFragment fragment = (UsbCameraFragment) taggedHandler2.target;
                    // Without a binding the fragment's view is gone, so only the log above is
                    // emitted.
                    if (fragment.binding != null) {
                        fragment.closeRequested = false;
                        fragment.mainHandler.removeCallbacks(fragment.hideOverlayTask);
                        fragment.reopenPending = false;
                        // usbOpenInFlight is static, so this clears it for every fragment
                        // instance, not only this one.
                        UsbCameraFragment.usbOpenInFlight = false;
                        fragment.usbCleanupPending = false;
                        fragment.resetControls();
                        fragment.showToast(1, isWhitelistedDevice ? "此摄像头与您的手机不兼容" : "需要 USB 权限才能使用摄像头");
                        fragment.cameraMode = ConnectionMode.NONE;
                        fragment.updateControls();
                        fragment.refreshUsbDevice();
                        fragment.restoreBottomNav();
                    }
                }
                return g_2.c;
            default:
                TaggedHandler taggedHandler3 = engine.frameListener;
                if (taggedHandler3 != null) {
                    UsbCameraFragment.handleDeviceEvent((UsbCameraFragment) taggedHandler3.target);
                }
                return g_2.c;
        }
    }
}
