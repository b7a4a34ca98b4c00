package app.uvc;

import app.camera.TaggedHandler;

import app.crash.Logger;

import app.galneto.ConnectionMode;
import app.galneto.UsbCameraFragment;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import result.SuccessResult;

import task.Job;

/**
 * Kind 0 refreshes the USB session; any other kind counts a drop, then handles the detach.
 */
public final class UsbSessionTask implements Job {
    public final int kind;
    public final UvcEngine owner;

    public UsbSessionTask(UvcEngine owner, UsbDevice device, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                TaggedHandler host = this.owner.frameListener;
                if (host != null) {
                    UsbCameraFragment.refreshUsbSession((UsbCameraFragment) host.target);
                }
                return SuccessResult.value;
            }
            default: {
                TaggedHandler host = this.owner.frameListener;
                if (host == null) return SuccessResult.value;
                UsbCameraFragment fragment = (UsbCameraFragment) host.target;
                // Drops are only counted in USB mode or while a USB camera connects.
                if (fragment.cameraMode == ConnectionMode.USB || fragment.usbConnecting) {
                    long now = SystemClock.elapsedRealtime();
                    // dropWindowStartMillis marks the window start and only moves on a reset. For
                    // example, drops at 0 s and 45 s give a count of 2. A drop at 70 s after one
                    // at 0 s restarts the count at 1.
                    if (now - fragment.dropWindowStartMillis > 60_000L) {
                        // 60 s period expired — start a fresh count
                        fragment.dropWindowStartMillis = now;
                        fragment.frameCount = 1;
                    } else {
                        fragment.frameCount++;
                    }
                    // hardwareWarned latches, so the second drop within a window warns once;
                    // nothing here clears it.
                    if (fragment.frameCount >= 2 && !fragment.hardwareWarned) {
                        fragment.hardwareWarned = true;
                        // Toast only while the view binding is alive; the
                        // log entry is always written.
                        if (fragment.binding != null) {
                            fragment.showToast(1,
                                    "USB 设备反复掉线，请检查 OTG 线或摄像头供电");
                        }
                        Logger.d("CAM", "UsbCameraFragment.hwDrop",
                                "60秒内第 " + fragment.frameCount + " 次活跃会话掉线，置硬件问题门闩，停止自动重连");
                    }
                }
                ((UsbCameraFragment) host.target).handleUsbDetached(null);
                return SuccessResult.value;
            }
        }
    }
}
