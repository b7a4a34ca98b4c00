package app.ranges;

/** kotlin.ranges.IntRange: first..last with step 1. */
public final class IndexRange extends IndexProgression {
    public IndexRange(int first, int last, int step) {
        super(first, last, step);
    }
}
