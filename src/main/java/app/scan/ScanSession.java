/*
 * An immutable record: key and label point to the same String and are set once, together with the
 * start time.
 */
package app.scan;

/**
 * One scan attempt handed out by BarcodeScanProcessor.startSession: the confirm-state key
 * ("normal", "fast1" or "fast2", also read as its label) and the time it started.
 */
public final class ScanSession {
    public final Object key;
    public final Object label;
    public final long startMs;

    public ScanSession(String key, long startMs) {
        this.key = key;
        this.label = key;
        this.startMs = startMs;
    }
}
