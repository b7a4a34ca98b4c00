package app.scan;

/**
 * Mutable with no synchronization; buckets always has 64 entries.
 */
public final class FrameStats {
    public final int[] buckets = new int[64];

    public long totalTimeMs = 0;
    public long lastTimeMs = 0;

    public boolean stopped = false;
    public boolean ready = false;
}
