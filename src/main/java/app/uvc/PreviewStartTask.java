/*
 * Job that tells the engine's frame listener a USB device has opened, passing the device, the
 * requested width and height, and a frame rate. The frame rate comes from the supplied Size when
 * there is one, and from the engine's own fps otherwise. Both the kind-0 case and the fallthrough
 * path run the same notification and return SuccessResult.value.
 */
package app.uvc;

import app.camera.TaggedHandler;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;

import result.SuccessResult;

import task.Job;

public final class PreviewStartTask implements Job {
    public final UvcEngine owner;
    public final UsbDevice device;
    public final int width;
    public final int height;
    public final Size size;
    public final int kind;

    public PreviewStartTask(UvcEngine owner, UsbDevice device, int width, int height, Size size, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.device = device;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                // The listener is read when call runs, not when the task is built, so a listener
                // cleared in between makes this a no-op.
                TaggedHandler host = this.owner.frameListener;
                if (host == null) return SuccessResult.value;
                // With size null, owner.fps is used; with a Size whose fps is 30, 30 is passed
                // whatever owner.fps holds.
                host.onUsbDeviceOpened(device, width, height, size != null ? size.fps : owner.fps);
                return SuccessResult.value;
            }
        }
        TaggedHandler host = this.owner.frameListener;
        if (host == null) return SuccessResult.value;
        host.onUsbDeviceOpened(device, width, height, size != null ? size.fps : owner.fps);
        return SuccessResult.value;
    }
}
