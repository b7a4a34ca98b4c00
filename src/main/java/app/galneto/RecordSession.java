/*
 * Holds one USB recording's settings and the fragment it reports to. Its two failure callbacks
 * reset the fragment's recording fields and show the reason. Both write fragment fields directly,
 * and both show a toast only while the fragment's binding is non-null.
 */
package app.galneto;

import android.widget.Toast;

import com.miriza.sellerhelper.R;

/**
 * The fragment side of one USB recording (UvcEngine.recordingOptions). The Kotlin fragment builds
 * it as RecordSession(fragment, order, enableAudio); UsbCameraTask's photo-during-record
 * path as RecordSession(fragment, order, sourceName, tagIndex). The engine calls
 * it on the main thread: DeferredAction(session, 0) once the encoder runs, onError when the start
 * fails, FinishRecordingTask with the finished file, onRecordFailed when no usable MP4 came out.
 */
public class RecordSession {
    public final UsbCameraFragment fragment;
    /** Order number the file is named after; null for a generated name. */
    public final String orderNumber;
    public final boolean audioEnabled;
    public final String sourceName;
    public final int tagIndex;

    public RecordSession(UsbCameraFragment fragment, String orderNumber, boolean audioEnabled) {
        // The fixed source name and tag index 0 are filled in here.
        this(fragment, orderNumber, audioEnabled, "USB摄像头", 0);
    }

    public RecordSession(UsbCameraFragment fragment, String orderNumber, String sourceName, int tagIndex) {
        // Audio is always off on this path.
        this(fragment, orderNumber, false, sourceName, tagIndex);
    }

    private RecordSession(UsbCameraFragment fragment, String orderNumber, boolean audioEnabled, String sourceName, int tagIndex) {
        this.fragment = fragment;
        this.orderNumber = orderNumber;
        this.audioEnabled = audioEnabled;
        this.sourceName = sourceName;
        this.tagIndex = tagIndex;
    }

    /**
     * The recording did not start. Unless another recording is running, the pending start (its
     * 6 s timeout, file path and name) is dropped; the reason is shown.
     */
    public void onError(String reason) {
        UsbCameraFragment f = fragment;
        // A failed start while another recording is running must not wipe that recording's state,
        // so the reset is skipped then.
        if (!f.isRecording.get()) {
            f.delayedStopPending = false;
            f.mainHandler.removeCallbacks(f.delayedStopRunnable);
            f.elapsedMillis = 0L;
            f.currentFilePath = null;
            f.customFileName = null;
        }
        if (f.binding != null) {
            f.showToast(Toast.LENGTH_LONG, f.getString(R.string.rec_error_fmt, reason));
        }
    }

    /** The recording ended without a playable file: it ends as not kept. */
    public void onRecordFailed(String reason) {
        UsbCameraFragment f = fragment;
        // The detach runnable is removed first, so it cannot fire for a recording that has already
        // ended.
        f.mainHandler.removeCallbacks(f.detachRunnable);
        f.currentFilePath = null;
        f.customFileName = null;
        if (f.binding != null) {
            f.showToast(Toast.LENGTH_LONG, f.getString(R.string.rec_error_fmt, reason));
            // With a binding, onRecordStopped(false) does the ending. Without one, only
            // isRecording is reset, since there is no view to update.
            f.onRecordStopped(false);
        } else {
            f.isRecording.set(false);
        }
    }
}
