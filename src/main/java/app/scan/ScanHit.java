/*
 * Value passed to ScanTask.onResult: the trimmed code, an optional box in normalized coordinates,
 * and the quality flag. Both backends build it. equals, hashCode and toString cover all three
 * fields, so two hits with the same code and box are equal only if their flags also match.
 */
package app.scan;

import android.graphics.RectF;

import intrinsics.Checks;

// Immutable result type for scan callbacks
public final class ScanHit {
    public final String code;
    public final RectF box; // normalized [0..1], may be null
    public final boolean highQuality;

    public ScanHit(String code, RectF box, boolean highQuality) {
        // code must not be null; box may be null when no usable box was found.
        Checks.checkNotNullParameter(code, "code");
        this.code = code;
        this.box = box;
        this.highQuality = highQuality;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScanHit)) {
            return false;
        }
        ScanHit hit = (ScanHit) other;
        if (!Checks.areEqual(code, hit.code)) {
            return false;
        }
        if (!Checks.areEqual(box, hit.box)) {
            return false;
        }
        return highQuality == hit.highQuality;
    }

    @Override
    public final int hashCode() {
        int result = code.hashCode() * 31;
        // Standard 31-multiplier combination; 1231 and 1237 are the values Boolean.hashCode gives
        // for true and false.
        return (result + (box == null ? 0 : box.hashCode())) * 31 + (highQuality ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "ScanHit(code=" + code + ", boxNorm=" + box + ", highQuality=" + highQuality + ")";
    }
}
