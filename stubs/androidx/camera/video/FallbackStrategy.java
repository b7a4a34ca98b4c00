// Stand-in for CameraX (not served): androidx.camera.video.FallbackStrategy (rule 0 none, 1 higher-or-lower,
// 2 higher, 3 lower-or-higher, 4 lower than the given quality).
package androidx.camera.video;

public class FallbackStrategy {
    public static final int RULE_NONE = 0;
    public static final int RULE_HIGHER_QUALITY_OR_LOWER_THAN = 1;
    public static final int RULE_HIGHER_QUALITY_THAN = 2;
    public static final int RULE_LOWER_QUALITY_OR_HIGHER_THAN = 3;
    public static final int RULE_LOWER_QUALITY_THAN = 4;
    static final FallbackStrategy NONE = new FallbackStrategy(null, RULE_NONE);

    private final Quality fallbackQuality;
    private final int fallbackRule;

    protected FallbackStrategy(Quality fallbackQuality, int fallbackRule) {
        this.fallbackQuality = fallbackQuality;
        this.fallbackRule = fallbackRule;
    }

    public Quality getFallbackQuality() {
        return fallbackQuality;
    }

    public int getFallbackRule() {
        return fallbackRule;
    }

    public static FallbackStrategy higherQualityOrLowerThan(Quality quality) {
        return new FallbackStrategy(quality, RULE_HIGHER_QUALITY_OR_LOWER_THAN);
    }

    public static FallbackStrategy higherQualityThan(Quality quality) {
        return new FallbackStrategy(quality, RULE_HIGHER_QUALITY_THAN);
    }

    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {
        return new FallbackStrategy(quality, RULE_LOWER_QUALITY_OR_HIGHER_THAN);
    }

    public static FallbackStrategy lowerQualityThan(Quality quality) {
        return new FallbackStrategy(quality, RULE_LOWER_QUALITY_THAN);
    }
}
