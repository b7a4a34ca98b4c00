/*
 * Lock-free counters for one kind of recording operation: the count of successes, their summed and
 * maximum durations, and a separate failure count.
 */
package app.perf.stats;

import java.util.concurrent.atomic.AtomicLong;

public final class OpStats {
    public final AtomicLong count = new AtomicLong(0);
    public final AtomicLong totalDuration = new AtomicLong(0);
    public final AtomicLong maxDuration = new AtomicLong(0);
    public final AtomicLong failures = new AtomicLong(0);
}
