// Stand-in for CameraX (not served): androidx.camera.video.VideoCapture under the name the tree holds it as
// (getSettings() = getOutput()); record.FrameAnalyzer and app.recording.FrameAnalyzer are the same class.
package video;

import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoOutput;

public class FrameAnalyzer extends VideoCapture<VideoOutput> {
    public FrameAnalyzer(VideoOutput output) {
        this(output, 0);
    }

    protected FrameAnalyzer(VideoOutput output, int targetRotation) {
        super(output, targetRotation);
    }

    /** getOutput() */
    public VideoOutput getSettings() {
        return getOutput();
    }
}
