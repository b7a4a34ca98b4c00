/*
 * Carries a kind code, a TaggedHandler and a UsbDevice into run(), which acts only for kind 5: it
 * casts the handler's target to UsbCameraFragment and asks it to refresh. Any other target type
 * there throws ClassCastException.
 */
package A;

import android.hardware.usb.UsbDevice;

import app.camera.TaggedHandler;
import app.galneto.UsbCameraFragment;

/**
 * A USB event for the UVC listener's fragment, posted to the main thread. Kind 5: the USB camera
 * library reports a camera attached (UsbStateCallback.onAttach), so the fragment refreshes its
 * device state; connecting stays with the ATTACHED broadcast (UsbReceiver).
 */
public final class TaggedRunnable implements Runnable {
    public final int kind;
    public final TaggedHandler listener;
    public final UsbDevice device;

    public TaggedRunnable(int kind, TaggedHandler listener, UsbDevice device) {
        this.kind = kind;
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void run() {
        // Every other kind makes run() do nothing.
        if (kind == 5) {
            ((UsbCameraFragment) listener.target).refreshUsbDevice();
        }
    }
}
