package app.usb;

import android.os.SystemClock;
import app.galneto.UsbCameraFragment;

/**
 * Single-flight guard for opening the USB camera: an open counts as in flight from
 * UsbCameraFragment.openUsbDevice until it succeeds, fails or is older than the 15 s open timeout.
 */
public final class UsbOpenTracker {
    public static final long OPEN_TIMEOUT_MS = 15000L;

    private UsbOpenTracker() {}

    public static boolean isOpenInFlight() {
        return UsbCameraFragment.usbOpenInFlight
                && SystemClock.elapsedRealtime() - UsbCameraFragment.openStartMs < OPEN_TIMEOUT_MS;
    }
}
