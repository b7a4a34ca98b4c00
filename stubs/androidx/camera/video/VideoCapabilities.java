// Stand-in for CameraX (not served): androidx.camera.video.VideoCapabilities (SDR; SD, HD, FHD and UHD).
package androidx.camera.video;

import androidx.camera.core.DynamicRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface VideoCapabilities {
    default Set<DynamicRange> getSupportedDynamicRanges() {
        return Collections.singleton(DynamicRange.SDR);
    }

    default List<Quality> getSupportedQualities(DynamicRange dynamicRange) {
        if (dynamicRange == null || dynamicRange.getEncoding() != DynamicRange.ENCODING_SDR) {
            return Collections.emptyList();
        }
        // This is a fixed list whatever the camera, where CameraX lists what the camera's profiles
        // support.
        return Arrays.asList(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD);
    }

    default boolean isQualitySupported(Quality quality, DynamicRange dynamicRange) {
        return getSupportedQualities(dynamicRange).contains(quality);
    }
}
