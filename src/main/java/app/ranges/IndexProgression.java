package app.ranges;

import kotlin.ranges.IntProgression;

/** kotlin.ranges.IntProgression: first, last (reached by step from first) and step. */
public class IndexProgression {
    public final int first;
    public final int last;
    public final int step;

    public IndexProgression(int first, int end, int step) {
        IntProgression progression = IntProgression.Companion.fromClosedRange(first, end, step);
        this.first = progression.getFirst();
        this.last = progression.getLast();
        this.step = progression.getStep();
    }
}
