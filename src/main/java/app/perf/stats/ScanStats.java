/*
 * Per-source lock-free counters updated by LatencyStats. They hold frame and found totals,
 * confirms, the sums and extremes of ML and preprocessing time, the total frame time sum, confirm
 * latency, and scan-to-recording figures.
 */
package app.perf.stats;

import java.util.concurrent.atomic.AtomicLong;

public final class ScanStats {
    public final AtomicLong frames = new AtomicLong(0);
    public final AtomicLong found = new AtomicLong(0);
    public final AtomicLong confirms = new AtomicLong(0);

    public final AtomicLong mlSum = new AtomicLong(0);
    /**
     * Min counters start at Long.MAX_VALUE so the first sample always replaces them. Max counters
     * start at 0, which the first non-negative sample then raises.
     */
    public final AtomicLong mlMin = new AtomicLong(Long.MAX_VALUE);
    public final AtomicLong mlMax = new AtomicLong(0);

    public final AtomicLong preSum = new AtomicLong(0);
    public final AtomicLong preMin = new AtomicLong(Long.MAX_VALUE);
    public final AtomicLong preMax = new AtomicLong(0);

    public final AtomicLong totalSum = new AtomicLong(0);

    public final AtomicLong confirmLatSum = new AtomicLong(0);
    public final AtomicLong confirmLatMax = new AtomicLong(0);

    public final AtomicLong scanToRecCount = new AtomicLong(0);
    public final AtomicLong scanToRecSum = new AtomicLong(0);
    public final AtomicLong scanToRecMax = new AtomicLong(0);

    /** The camera tab's names for the scanToRec counters (the same objects). */
    public final AtomicLong fullChainCount = scanToRecCount;
    public final AtomicLong fullChainTotalMs = scanToRecSum;
    public final AtomicLong fullChainMaxMs = scanToRecMax;
}
