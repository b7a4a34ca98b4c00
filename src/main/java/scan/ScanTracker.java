package scan;

/**
 * The tracker LatencyStats holds in its static {@code tracker} field. Nothing in the app reads it,
 * so it carries no state of its own.
 */
public final class ScanTracker {
}
