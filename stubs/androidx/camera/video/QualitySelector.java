// Stand-in for CameraX (not served): androidx.camera.video.QualitySelector (the stand-in camera supports SD to UHD,
// so the first quality asked for is the one used).
package androidx.camera.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selection here ignores what the camera supports: selectedQuality takes the first non-null
 * quality, so from(UHD) always gives UHD, and the fallback's quality or HD is used only when every
 * entry is null.
 */
public class QualitySelector {
    private final List<Quality> qualities;
    private final FallbackStrategy fallbackStrategy;

    protected QualitySelector(List<Quality> qualities, FallbackStrategy fallbackStrategy) {
        if (qualities.isEmpty()) {
            throw new IllegalArgumentException("Quality list cannot be empty");
        }
        this.qualities = Collections.unmodifiableList(new ArrayList<>(qualities));
        this.fallbackStrategy = fallbackStrategy == null ? FallbackStrategy.NONE : fallbackStrategy;
    }

    public static QualitySelector from(Quality quality) {
        return from(quality, FallbackStrategy.NONE);
    }

    public static QualitySelector from(Quality quality, FallbackStrategy fallbackStrategy) {
        return new QualitySelector(Collections.singletonList(quality), fallbackStrategy);
    }

    public static QualitySelector fromOrderedList(List<Quality> qualities) {
        return fromOrderedList(qualities, FallbackStrategy.NONE);
    }

    public static QualitySelector fromOrderedList(List<Quality> qualities, FallbackStrategy fallbackStrategy) {
        return new QualitySelector(qualities, fallbackStrategy);
    }

    public List<Quality> getPreferredQualityList() {
        return qualities;
    }

    public FallbackStrategy getFallbackStrategy() {
        return fallbackStrategy;
    }

    /** The quality a recording gets: the first usable one asked for, else the fallback's, else HD. */
    Quality selectedQuality() {
        for (Quality q : qualities) {
            if (q != null) {
                return q;
            }
        }
        Quality fallback = fallbackStrategy.getFallbackQuality();
        return fallback != null ? fallback : Quality.HD;
    }
}
