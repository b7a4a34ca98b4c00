// Stand-in for CameraX (not served): androidx.camera.video.Recorder under the name CameraClickListener casts it to.
package video;

import androidx.camera.video.MediaSpec;
import androidx.camera.video.Recorder;

public class RecordSettings extends Recorder {
    protected RecordSettings(MediaSpec mediaSpec) {
        super(mediaSpec);
    }

    // Recorder's internals app.camera.TaggedHandler kind 18 (the encodings-finished callback) reads.
    public RecordOptions outputOptions;
    public Object inProgress;
    public Throwable lastError;
    public int finishedError = -1;

    /** Finalizes the in-progress recording without error. */
    public void finish(RecordOptions options) {
        // Ignores options and posts no VideoRecordEvent.Finalize; it only sets finishedError and
        // clears inProgress.
        finishedError = 0;
        inProgress = null;
    }

    /** Finalizes the in-progress recording with a VideoRecordEvent.Finalize error code. */
    public void finish(int error) {
        finishedError = error;
        inProgress = null;
    }
}
