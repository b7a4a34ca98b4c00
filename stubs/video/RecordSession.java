// Stand-in for CameraX (not served): androidx.camera.video.PendingRecording under the name CameraClickListener builds
// (enableAudio() = withAudioEnabled(); start() gives the recording as a VideoRecorder).
package video;

import android.content.Context;

import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public class RecordSession extends PendingRecording {
    public RecordSession(Context context, Recorder recorder, FileOutputOptions outputOptions) {
        super(context, recorder, outputOptions);
    }

    /** withAudioEnabled() */
    public RecordSession enableAudio() {
        withAudioEnabled();
        return this;
    }

    @Override
    public VideoRecorder start(Executor listenerExecutor, Consumer<? super VideoRecordEvent> listener) {
        return (VideoRecorder) super.start(listenerExecutor, listener);
    }
}
