// Stand-in for CameraX (not served): androidx.camera.video.FallbackStrategy under its short name
// (constructor: quality and rule, 3 = lowerQualityOrHigherThan; c = no fallback).
package O;

import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.Quality;

public class c_2 extends FallbackStrategy {
    public static final c_2 c = new c_2(null, RULE_NONE);

    public c_2(Quality quality, int rule) {
        super(quality, rule);
    }
}
