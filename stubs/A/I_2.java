// Stand-in for CameraX (not served): androidx.camera.video.QualitySelector's factory under its short name
// (w = fromOrderedList(qualities, fallbackStrategy); d is read by a recorder-internal lambda in UiRunnable).
package A;

import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;

import java.util.ArrayList;
import java.util.List;

public final class I_2 {
    /** The Recorder a recorder-internal callback holds (UiRunnable kind 2 reads it; the stand-in makes none). */
    public Object d;

    private I_2() {
    }

    /** fromOrderedList(qualities, fallbackStrategy); anything in the list that is not a Quality is skipped. */
    public static QualitySelector w(List<?> qualities, FallbackStrategy fallbackStrategy) {
        List<Quality> list = new ArrayList<>();
        for (Object q : qualities) {
            if (q instanceof Quality) {
                list.add((Quality) q);
            }
        }
        return QualitySelector.fromOrderedList(list, fallbackStrategy);
    }
}
