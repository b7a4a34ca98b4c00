/*
 * Collects process-wide latency statistics in static concurrent maps. These cover per-source scan
 * frame and confirm timings and per-key recording start and stop timings, each held in lock-free
 * atomic counters. recordFrame, recordConfirm and recordStart update these counters, and the last
 * two then call dumpReport. dumpReport renders every map in sorted key order into a one-line text
 * summary and a matching flat key-value map. recordConfirm also publishes its event as pendingScan
 * under eventLock.
 */
package app.perf.stats;

import app.camera.FileNameFormatter;
import app.crash.Logger;
import scan.ScanTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LatencyStats {

    public static final ScanTracker tracker = new ScanTracker();

    // 按来源聚合的扫码统计
    public static final ConcurrentHashMap scanStats = new ConcurrentHashMap();


    // 起录/停录统计
    public static final ConcurrentHashMap startStats = new ConcurrentHashMap();
    /**
     * Same shape as startStats, mapping a key to OpStats; dumpReport reports it as recStop
     * segments and _stop keys.
     */
    public static final ConcurrentHashMap stopStats = new ConcurrentHashMap();

    public static final Object reportLock = new Object();

    // 最近一次确认事件，写入时由 eventLock 保护
    public static volatile LatencyEvent pendingScan = null;
    public static final Object eventLock = new Object();
    /** The camera tab's name for eventLock: it claims pendingScan under it when a recording starts. */
    public static final Object pendingLock = eventLock;

    /** Recent scan-to-recording lines the camera tab keeps (at most 20), guarded by logLock. */
    public static final ArrayDeque<String> recentLog = new ArrayDeque<>();
    public static final Object logLock = new Object();

    // 时间格式
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Captured once at class initialization, so the up value in dumpReport counts from the first
     * use of this class, not from process start.
     */
    public static final long startedAtMillis = System.currentTimeMillis();
    public static final String deviceName = FileNameFormatter.concat(android.os.Build.MANUFACTURER, " ", android.os.Build.MODEL);
    public static final String apiLabel = "API " + android.os.Build.VERSION.SDK_INT;

    /**
     * Get-or-create without locking. If two threads race, putIfAbsent keeps whichever ScanStats
     * was stored first and the other caller adopts it, so all callers for a source share one
     * instance. A null source throws NullPointerException, because ConcurrentHashMap rejects null
     * keys.
     */
    public static ScanStats statsFor(final String source) {
        Object existing = scanStats.get(source);
        if (existing == null) {
            final ScanStats created = new ScanStats();
            final Object prev = scanStats.putIfAbsent(source, created);
            existing = (prev == null ? created : prev);
        }
        return (ScanStats) existing;
    }

    /** The camera tab's name for statsFor. */
    public static ScanStats entryFor(final String source) {
        return statsFor(source);
    }

    /** The camera tab's name for dumpReport. */
    public static void save() {
        dumpReport();
    }

    /**
     * Adds one frame's timings to its source's sums and extremes. frames is incremented before the
     * sums, so a concurrent dumpReport can see a count slightly ahead of the sums; its averages
     * still never divide by zero.
     */
    public static void recordFrame(final String source, final long mlElapsedMs, final long totalDurationMs, final boolean found, final long preprocessMs) {
        final ScanStats s = statsFor(source);
        s.frames.incrementAndGet();

        s.mlSum.addAndGet(mlElapsedMs);
        s.preSum.addAndGet(preprocessMs);
        s.totalSum.addAndGet(totalDurationMs);

        // 更新 min/max（原子无锁，线程安全）
        long currentMin;
        // Each loop retries until the compare-and-set succeeds, writing back the unchanged value
        // when the sample is not a new extreme. The first sample replaces the Long.MAX_VALUE seed;
        // e.g. mlMin at MAX_VALUE with a sample of 42 becomes 42.
        do {
            currentMin = s.mlMin.get();
        } while (!s.mlMin.compareAndSet(currentMin, mlElapsedMs < currentMin ? mlElapsedMs : currentMin));
        long currentMax;
        do {
            currentMax = s.mlMax.get();
        } while (!s.mlMax.compareAndSet(currentMax, mlElapsedMs > currentMax ? mlElapsedMs : currentMax));

        // The same pair of loops is used for preprocessing time, whose min is also seeded at
        // Long.MAX_VALUE.
        do {
            currentMin = s.preMin.get();
        } while (!s.preMin.compareAndSet(currentMin, preprocessMs < currentMin ? preprocessMs : currentMin));
        do {
            currentMax = s.preMax.get();
        } while (!s.preMax.compareAndSet(currentMax, preprocessMs > currentMax ? preprocessMs : currentMax));

        // found counts only frames whose flag was true, so after both updates it never exceeds
        // frames.
        if (found) {
            s.found.incrementAndGet();
        }
    }

    /**
     * Records one confirm latency, replaces pendingScan, and then rebuilds the full report. Only
     * the latest confirm survives as pendingScan, since each call overwrites the previous one. The
     * event's start is derived from its end: an end of 10000 with a duration of 350 gives a start
     * of 9650.
     */
    public static void recordConfirm(final String source, final long durationMs, long endElapsedRealtimeMs) {
        final ScanStats s = statsFor(source);
        s.confirms.incrementAndGet();
        s.confirmLatSum.addAndGet(durationMs);

        long currentMax;
        do {
            currentMax = s.confirmLatMax.get();
        } while (!s.confirmLatMax.compareAndSet(currentMax, durationMs > currentMax ? durationMs : currentMax));

        // The write happens under eventLock, the same object as pendingLock, so a claim made under
        // that lock cannot interleave with replacing the event.
        synchronized (eventLock) {
            pendingScan = new LatencyEvent(endElapsedRealtimeMs - durationMs, endElapsedRealtimeMs, System.currentTimeMillis(), source);
        }
        dumpReport();
    }

    /**
     * Uses the same get-or-create as statsFor, keyed by camera. Successes add to count, total and
     * max, while failures only bump failures. The reported avg is therefore over successful starts
     * only, and a failed start's cost matters only for the alert.
     */
    public static void recordStart(final String camera, final long cost, final boolean isSuccess) {
        Object existing = startStats.get(camera);
        if (existing == null) {
            final OpStats created = new OpStats();
            final Object prev = startStats.putIfAbsent(camera, created);
            existing = (prev == null ? created : prev);
        }
        final OpStats s = (OpStats) existing;

        // data
        if (isSuccess) {
            s.count.incrementAndGet();
            s.totalDuration.addAndGet(cost);
            long max;
            do {
                max = s.maxDuration.get();
            } while (!s.maxDuration.compareAndSet(max, cost > max ? cost : max));
        } else {
            s.failures.incrementAndGet();
        }


        // alert
        final long alertMs = 800L;
        // The alert fires for any start at or above 800 ms, successful or not; e.g. a cost of 800
        // logs, while 799 does not.
        if (cost >= alertMs) {
            // 此处仅作过程预警
            Logger.d("PERF", "PerfReporter.recordStart", "起录耗时 " + cost + "ms camera=" + camera + " ok=" + isSuccess);
        }


        // report
        dumpReport();
    }

    /**
     * Builds a snapshot from the three maps. Each map is copied into a TreeMap so keys come out in
     * natural string order. Every figure is read from its own atomic, so under concurrent updates
     * the values can come from slightly different moments. Averages use integer division; e.g. a
     * preSum of 1005 over 10 frames gives 100.
     */
    public static void dumpReport() {
        final long now = System.currentTimeMillis();

        // Integer division truncates to whole seconds; e.g. 5999 ms gives 5.
        final long upSeconds = (now - startedAtMillis) / 1000;

        final StringBuilder sb = new StringBuilder();
        sb.append("device=").append(deviceName).append("(").append(apiLabel).append(") ").append("up=").append(upSeconds).append("s");
        // A LinkedHashMap keeps insertion order, so the map's keys follow the same order as the
        // segments in the text line.
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("device", deviceName);
        m.put("androidApi", android.os.Build.VERSION.SDK_INT);
        m.put("upSec", upSeconds);
        // Scan stats (per source)
        final Map<String, ScanStats> sortedScanStats = new java.util.TreeMap(scanStats);
        for (final Map.Entry<String, ScanStats> entryValue : sortedScanStats.entrySet()) {
            final ScanStats s = entryValue.getValue();
            final String key = entryValue.getKey();
            final long frames = s.frames.get();
            final long confirms = s.confirms.get();
            // Each average falls back to 0 when its counter is zero, which avoids division by zero
            // for a source that has no frames or no confirms yet.
            final long preAvg = (frames > 0 ? s.preSum.get() / frames : 0);
            final long mlAvg = (frames > 0 ? s.mlSum.get() / frames : 0);
            final long totalAvg = (frames > 0 ? s.totalSum.get() / frames : 0);
            final long confirmLatAvg = (confirms > 0 ? s.confirmLatSum.get() / confirms : 0);
            final long sCount = s.scanToRecCount.get();
            final long sAvg = (sCount > 0 ? s.scanToRecSum.get() / sCount : 0);
            // Each source contributes one scan segment. Its min fields print 0 while frames is 0,
            // so the Long.MAX_VALUE seed never appears; max fields need no guard because they
            // start at 0.
            sb.append(" | scan[")
                    .append(key)
                    .append("] frames=").append(frames)
                    .append(" found=").append(s.found.get())
                    .append(" confirms=").append(confirms)

                    .append(" preAvg=").append(preAvg).append("ms")
                    .append(" preMin=").append(frames > 0 ? s.preMin.get() : 0L).append("ms")
                    .append(" preMax=").append(s.preMax.get()).append("ms")

                    .append(" mlAvg=").append(mlAvg).append("ms")

                    .append(" mlMin=").append(frames > 0 ? s.mlMin.get() : 0L).append("ms")
                    .append(" mlMax=").append(s.mlMax.get()).append("ms")

                    .append(" totalAvg=").append(totalAvg).append("ms")

                    .append(" confirmLatAvg=").append(confirmLatAvg).append("ms")
                    .append(" confirmLatMax=").append(s.confirmLatMax.get()).append("ms");
            // Map entries mirror the text fields under keys prefixed by the source; e.g. a source
            // key k yields k_frames, k_found and so on.
            m.put(key + "_frames", frames);
            m.put(key + "_found", s.found.get());
            m.put(key + "_confirms", confirms);
            m.put(key + "_preAvg", preAvg);
            m.put(key + "_preMin", (frames > 0 ? s.preMin.get() : 0L));
            m.put(key + "_preMax", s.preMax.get());
            m.put(key + "_mlAvg", mlAvg);
            m.put(key + "_mlMin", (frames > 0 ? s.mlMin.get() : 0L));
            m.put(key + "_mlMax", s.mlMax.get());
            m.put(key + "_totalAvg", totalAvg);
            m.put(key + "_confirmLatAvg", confirmLatAvg);
            m.put(key + "_confirmLatMax", s.confirmLatMax.get());

            // scanToRec figures are emitted only once at least one sample exists, so sources
            // without a sample have no such segment or keys.
            if (sCount > 0) {
                sb.append(" scanToRec[n=").append(sCount).append(" avg=").append(sAvg).append("ms")
                        .append(" max=").append(s.scanToRecMax.get()).append("ms]");
                m.put(FileNameFormatter.join(key, "_scanToRecN"), sCount);
                m.put(key + "_scanToRecAvg", sAvg);
                m.put(key + "_scanToRecMax", s.scanToRecMax.get());
            }
        }
        // Start stats
        final Map<String, OpStats> sortedStartStats = new java.util.TreeMap(startStats);
        for (final Map.Entry<String, OpStats> entryValue : sortedStartStats.entrySet()) {
            final OpStats op = entryValue.getValue();
            final String key = entryValue.getKey();
            final long cnt = op.count.get();
            final long avg = (cnt > 0 ? op.totalDuration.get() / cnt : 0);
            sb.append(" | recStart[")
                    .append(key)
                    .append("] n=")
                    .append(cnt)
                    .append(" avg=")
                    .append(avg)
                    .append("ms max=")
                    .append(op.maxDuration.get())
                    .append("ms fail=")
                    .append(op.failures.get());

            m.put(FileNameFormatter.build(new StringBuilder(), key, "_startN"), cnt);
            m.put(key + "_startAvg", avg);
            m.put(key + "_startMax", op.maxDuration.get());
            m.put(key + "_startFail", op.failures.get());
        }

        // Stop stats
        final Map<String, OpStats> sortedStopStats = new java.util.TreeMap(stopStats);
        for (final Map.Entry<String, OpStats> entryValue : sortedStopStats.entrySet()) {
            final OpStats op = entryValue.getValue();
            final String key = entryValue.getKey();
            final long cnt = op.count.get();
            final long avg = (cnt > 0 ? op.totalDuration.get() / cnt : 0);
            sb.append(" | recStop[")
                    .append(key)
                    .append("] n=")
                    .append(cnt)
                    .append(" avg=")
                    .append(avg)
                    .append("ms max=")
                    .append(op.maxDuration.get())
                    .append("ms fail=")
                    .append(op.failures.get());

            m.put(FileNameFormatter.build(new StringBuilder(), key, "_stopN"), cnt);
            m.put(key + "_stopAvg", avg);
            m.put(key + "_stopMax", op.maxDuration.get());
            m.put(key + "_stopFail", op.failures.get());
        }

        // At this point the text line and map m hold the same figures in the same key order.
        final String line = sb.toString();

        final File file = Logger.logFile;
    }
}
