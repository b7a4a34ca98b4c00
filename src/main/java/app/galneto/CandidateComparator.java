/*
 * Orders objects in one of two ways picked by kind. Kind 0 sorts VideoCandidate values with the
 * CodecRankComparator held in target and breaks its ties by pixel count. Every other kind sorts
 * Rational aspect ratios by how near each is to the Rational held in target.
 */
package app.galneto;

import android.util.Rational;

import app.compare.CodecRankComparator;

import java.util.Comparator;

public final class CandidateComparator implements Comparator {
    public final int kind;
    /**
     * A CodecRankComparator when kind is 0, otherwise the Rational the ratios are measured
     * against; if the two do not match, the cast fails.
     */
    public final Object target;

    public CandidateComparator(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final int compare(Object o, Object o1) {
        switch (this.kind) {
            case 0: {
                // Ties are broken by pixel count, larger first.
                int compare = ((CodecRankComparator) this.target).compare(o, o1);
                if (compare == 0) {
                    Long l = ((VideoCandidate) o1).pixels;
                    Long l1 = ((VideoCandidate) o).pixels;
                    if (l == l1) {
                        compare = 0;
                    } else {
                        // o1 is compared against o, the reverse of the argument order, which puts
                        // the larger pixel count first.
                        compare = ((Comparable) l).compareTo((Object) l1);
                    }
                }
                return compare;
            }
            default: {
                // Aspect ratios closest to the target ratio come first.
                Rational rational = (Rational) o;
                Rational rational1 = (Rational) o1;
                Rational targetRatio = (Rational) this.target;
                float floatValue = rational.floatValue();
                float floatValue1 = targetRatio.floatValue();
                // Nearness is the smaller ratio over the larger, so it lies in (0, 1]: with target
                // 16/9 (1.778) and 4/3 (1.333), 1.333 / 1.778 = 0.75, and an exact match gives 1.
                float f = floatValue > floatValue1 ? floatValue1 / floatValue : floatValue / floatValue1;
                float floatValue2 = rational1.floatValue();
                float floatValue3 = targetRatio.floatValue();
                // The arguments are swapped so that higher nearness sorts first: comparing 4/3
                // with 16/9 yields Float.compare(1.0, 0.75), which is positive, so 4/3 sorts after
                // 16/9.
                return Float.compare(floatValue2 > floatValue3 ? floatValue3 / floatValue2
                        : floatValue2 / floatValue3, f);
            }
        }
    }
}
