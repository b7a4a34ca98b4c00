// Stand-in for CameraX (not served): three camera-video classes merged under one short name:
// new g_2() = Recorder.Builder (L = setQualitySelector, M = setTargetVideoEncodingBitRate; c = its media-spec
// builder, d/e = its video/audio encoder factories), c.j() = MediaSpec.Builder.build(),
// new g_2(cameraInfo) = Recorder.getVideoCapabilities(cameraInfo) (F = getSupportedQualities).
package B0;

import A.L0_2;

import androidx.camera.core.DynamicRange;
import androidx.camera.video.MediaSpec;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;

import java.util.List;

public final class g_2 {
    public Object c;
    public Object d;
    public Object e;
    private final L0_2 cameraInfo;
    private QualitySelector qualitySelector = Recorder.DEFAULT_QUALITY_SELECTOR;
    /**
     * M accepts any value here; CameraX's setTargetVideoEncodingBitRate throws
     * IllegalArgumentException for 0 or less.
     */
    private int bitRate;

    /** Recorder.Builder() */
    public g_2() {
        this.cameraInfo = null;
        this.c = new g_2(true);
        this.d = F.d_2.a;
        this.e = F.d_2.a;
    }

    /** MediaSpec.Builder (the Recorder.Builder's c) */
    private g_2(boolean mediaSpecBuilder) {
        this.cameraInfo = null;
    }

    /** Recorder.getVideoCapabilities(cameraInfo) */
    public g_2(L0_2 cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    /** setQualitySelector(selector) */
    public g_2 L(QualitySelector selector) {
        ((g_2) c).qualitySelector = selector;
        return this;
    }

    /** setTargetVideoEncodingBitRate(bitRate) */
    public g_2 M(int bitRate) {
        ((g_2) c).bitRate = bitRate;
        return this;
    }

    /** MediaSpec.Builder.build() */
    public MediaSpec j() {
        return new MediaSpec(qualitySelector, bitRate);
    }

    /** getSupportedQualities(dynamicRange) */
    public List<Quality> F(DynamicRange dynamicRange) {
        return Recorder.getVideoCapabilities(cameraInfo).getSupportedQualities(dynamicRange);
    }
}
