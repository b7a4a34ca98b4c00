// Stand-in for CameraX (not served): androidx.camera.video.Recorder under the name CameraClickListener casts it to.
package video;

import androidx.camera.video.MediaSpec;
import androidx.camera.video.Recorder;

public class RecordSettings extends Recorder {
    protected RecordSettings(MediaSpec mediaSpec) {
        super(mediaSpec);
    }
}
