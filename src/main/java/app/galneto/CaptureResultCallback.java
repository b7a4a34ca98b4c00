/*
 * Forwards capture lifecycle events to the fragment's main handler. It carries the output file,
 * keepOpen flag and tag that are needed once a capture is finalized.
 */
package app.galneto;

import java.io.File;

import androidx.core.util.Consumer;
import app.video.CaptureEvent;
import app.video.CaptureFinalized;
import app.video.CaptureStarted;

public final class CaptureResultCallback implements Consumer<Object> {
    public final UsbCameraFragment fragment;
    public final File file;
    public final boolean keepOpen;
    public final String tag;

    public CaptureResultCallback(UsbCameraFragment usbCameraFragment, File file, boolean keepOpen, String tag) {
        this.fragment = usbCameraFragment;
        this.file = file;
        this.keepOpen = keepOpen;
        this.tag = tag;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        // Each object is cast to CaptureEvent. A start posts UsbCameraTask 27, a finalization
        // posts VideoPostProcessTask, and any other event is dropped. Posting runs both on the
        // main handler's thread.
        CaptureEvent event = (CaptureEvent) obj;
        boolean started = event instanceof CaptureStarted;
        UsbCameraFragment usbCameraFragment = this.fragment;
        if (started) {
            usbCameraFragment.mainHandler.post(new UsbCameraTask(usbCameraFragment, 27));
            return;
        }
        if (event instanceof CaptureFinalized) {
            usbCameraFragment.mainHandler.post(new VideoPostProcessTask(usbCameraFragment, event, this.file, this.keepOpen, this.tag));
        }
    }
}
