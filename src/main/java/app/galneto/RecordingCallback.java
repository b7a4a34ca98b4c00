/*
 * Receives failure reports from a BuiltInFrameRecorder and turns them into fragment updates on the
 * main handler. The recorder reference sits in a shared one-element array, so reportError can
 * compare it with the fragment's current built-in recording and clear only its own. The remaining
 * fields carry the recording's settings, output file and row data.
 */
package app.galneto;

import android.content.Context;
import android.widget.Toast;

import com.miriza.sellerhelper.R;

import java.io.File;

import app.media.BuiltInFrameRecorder;

/**
 * What a frame-fed built-in recording (BuiltInFrameRecorder, which calls it its owner) reports
 * back to the fragment: the fragment, the one-slot holder of the recorder it belongs to,
 * the start time, the application context and the order number for the saved row, and the errors.
 */
public class RecordingCallback {
    public final BuiltInFrameRecorder[] recordingSlot;
    public final int width;
    public final int height;
    public final File file;
    public final boolean watermark;
    public final boolean mirror;
    public final boolean recordAudio;
    public final UsbCameraFragment fragment;
    public final long startMillis;
    public final Context context;
    public final String order;

    public RecordingCallback(BuiltInFrameRecorder[] recordingSlot, int width, int height, File file, boolean watermark,
                             boolean mirror, boolean recordAudio, UsbCameraFragment fragment, long startMillis,
                             Context context, String order) {
        this.recordingSlot = recordingSlot;
        this.width = width;
        this.height = height;
        this.file = file;
        this.watermark = watermark;
        this.mirror = mirror;
        this.recordAudio = recordAudio;
        this.fragment = fragment;
        this.startMillis = startMillis;
        this.context = context;
        this.order = order;
    }

    /** The recording could not start (another one holds the recorder): only shown. */
    public void onError(String message) {
        UsbCameraFragment f = fragment;
        // Posted because the fragment's views and toasts belong to the main thread.
        f.mainHandler.post(() -> {
            if (f.binding != null) {
                f.showToast(Toast.LENGTH_LONG, f.getString(R.string.rec_error_fmt, message));
            }
        });
    }

    /**
     * The recording failed (encoder prepare or finish): its slot is freed, an empty file removed,
     * the recording ends as not kept, and the reason is shown.
     */
    public void reportError(String message) {
        UsbCameraFragment f = fragment;
        f.mainHandler.post(() -> {
            // An identity check: if a newer recording has replaced this one, own is false and the
            // fragment's current recording is left alone.
            boolean own = f.getBuiltInRecording() == recordingSlot[0];
            if (own) {
                f.setBuiltInRecording(null);
            }
            // Only a zero-length file is deleted. A file with any written bytes stays on disk.
            if (file != null && file.exists() && file.length() == 0) {
                file.delete();
            }
            // Runs whether or not this recording was the current one, and passes own along.
            new StateUpdateTask(own, f, 3).run();
            // The toast needs a live binding. Once the binding is gone, the state is still cleaned
            // up but nothing is shown.
            if (f.binding != null) {
                f.showToast(Toast.LENGTH_LONG, f.getString(R.string.rec_error_fmt, message));
            }
        });
    }
}
