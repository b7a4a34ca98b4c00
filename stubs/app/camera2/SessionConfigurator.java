// Stand-in for CameraX's Camera2CameraControlImpl (camera-camera2, not served here) under its
// short name, with only what DeferredRunnable's copy of FocusMeteringControl's external-flash
// lambda reads: the set of capture-result listeners, the current session timestamp and the
// submission of a listener. No camera2 session exists here, so nothing is ever captured.
package app.camera2;

import java.util.HashSet;

public final class SessionConfigurator {
    /** Holder of the capture-result listener set (set is a HashSet). */
    public final Listeners sessions = new Listeners();
    private long timestamp;

    public long getTimestamp() {
        // Always 0, since nothing assigns timestamp, so it never advances the way
        // Camera2CameraControlImpl's session update id does.
        return timestamp;
    }

    /** Adds the listener to the session's capture-result listeners. */
    public void submit(PendingCapture capture) {
        ((HashSet<Object>) sessions.set).add(capture);
    }

    public static final class Listeners {
        public final Object set = new HashSet<Object>();
    }
}
