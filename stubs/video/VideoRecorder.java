// Stand-in for CameraX (not served): androidx.camera.video.Recording under the name BuiltInCameraActivity and
// CameraClickListener hold it as (record.VideoRecorder and app.recording.VideoRecorder are the same class).
package video;

import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;

public class VideoRecorder extends Recording {
    protected VideoRecorder(Recorder recorder) {
        super(recorder);
    }
}
