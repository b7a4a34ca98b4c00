/*
 * Immutable record of one confirm. In recordConfirm, startMillis and endMillis come from the
 * caller's elapsed-realtime clock, while timestampMillis is the wall-clock time at recording. The
 * duplicate fields alias those values without computing anything new.
 */
package app.perf.stats;

public final class LatencyEvent {
    public final String key;
    public final long startMillis;
    public final long endMillis;
    public final long timestampMillis;
    /** The camera tab's names: confirmMillis is endMillis (the confirm time), updatedMillis is timestampMillis. */
    public final long confirmMillis;
    public final long updatedMillis;

    public LatencyEvent(final long startMillis, final long endMillis, final long timestampMillis, final String key) {
        this.key = key;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.timestampMillis = timestampMillis;
        this.confirmMillis = endMillis;
        this.updatedMillis = timestampMillis;
    }
}
