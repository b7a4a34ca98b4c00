// Stand-in for CameraX (not served): androidx.camera.video.Recording under its short name (the class the stand-in's
// recordings are).
package O;

import androidx.camera.video.Recorder;

public class E_2 extends video.VideoRecorder {
    public E_2(Recorder recorder) {
        super(recorder);
    }
}
