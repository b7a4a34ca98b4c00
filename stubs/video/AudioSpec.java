// Stand-in for CameraX (not served): androidx.camera.video.AudioSpec as the default audio
// resolver (app.camera.TaggedHandler.get) reads it.
package video;

import android.util.Range;

public class AudioSpec {
    public static final Range<Integer> UNKNOWN_RANGE = new Range<>(0, 0);
    public static final int SOURCE_FORMAT_AUTO = -1;

    public int bitRate = -1;
    public int sampleFormat = SOURCE_FORMAT_AUTO;
    public int channelCount = -1;
    public Range<Integer> sampleRateRange = UNKNOWN_RANGE;
}
