// Stand-in for CameraX (not served): androidx.camera.video.MediaSpec, what a Recorder records (quality, bit rate).
package androidx.camera.video;

/**
 * Flattened here to a quality selector and a bit rate; CameraX's MediaSpec holds video and audio
 * specs and is made by its builder.
 */
public class MediaSpec {
    private final QualitySelector qualitySelector;
    private final int bitRate;

    public MediaSpec(QualitySelector qualitySelector, int bitRate) {
        this.qualitySelector = qualitySelector;
        this.bitRate = bitRate;
    }

    public QualitySelector getQualitySelector() {
        return qualitySelector;
    }

    public int getBitRate() {
        return bitRate;
    }
}
