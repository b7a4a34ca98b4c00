// Stand-in for CameraX (not served): androidx.camera.video.PendingRecording. Audio can be asked for, but the
// stand-in has no microphone: its files hold video only.
package androidx.camera.video;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/**
 * withAudioEnabled only sets a flag here; CameraX's checks the RECORD_AUDIO permission and throws
 * SecurityException without it.
 */
public class PendingRecording {
    protected final Context context;
    protected final Recorder recorder;
    protected final FileOutputOptions outputOptions;
    protected boolean audioEnabled;

    protected PendingRecording(Context context, Recorder recorder, FileOutputOptions outputOptions) {
        this.context = context;
        this.recorder = recorder;
        this.outputOptions = outputOptions;
    }

    public PendingRecording withAudioEnabled() {
        audioEnabled = true;
        return this;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public FileOutputOptions getOutputOptions() {
        return outputOptions;
    }

    public Recording start(Executor listenerExecutor, Consumer<? super VideoRecordEvent> listener) {
        return recorder.start(this, listenerExecutor, listener);
    }
}
