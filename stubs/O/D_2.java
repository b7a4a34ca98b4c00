// Stand-in for CameraX (not served): androidx.camera.video.Recorder under its short name
// (constructor: media spec, video and audio encoder factories; the stand-in has its own encoder).
package O;

import androidx.camera.video.MediaSpec;

public class D_2 extends video.RecordSettings {
    public D_2(Object mediaSpec, F.d_2 videoEncoderFactory, F.d_2 audioEncoderFactory) {
        super((MediaSpec) mediaSpec);
    }

    /** Whether the audio source is silenced (read and set by a recorder-internal lambda in UiRunnable). */
    public boolean U;

    /** Applies U to the audio source; the stand-in records no audio, so there is nothing to apply. */
    public void H() {
    }
}
