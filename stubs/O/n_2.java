// Stand-in for CameraX (not served): androidx.camera.video.PendingRecording under its short name
// (b() = withAudioEnabled(), a(executor, listener) = start).
package O;

import android.content.Context;

import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public class n_2 extends video.RecordSession {
    public n_2(Context context, D_2 recorder, FileOutputOptions outputOptions) {
        super(context, recorder, outputOptions);
    }

    /** withAudioEnabled() */
    public n_2 b() {
        withAudioEnabled();
        return this;
    }

    /** start(executor, listener) */
    public E_2 a(Executor listenerExecutor, Consumer<? super VideoRecordEvent> listener) {
        return (E_2) start(listenerExecutor, listener);
    }
}
