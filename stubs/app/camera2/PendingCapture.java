// Stand-in for a capture-result listener of CameraX's FocusMeteringControl (camera-camera2, not
// served here) under its short name: waits for a result after a session timestamp and then
// completes the completer.
package app.camera2;

import app.completer.Completer;

public final class PendingCapture {
    public final AePrecaptureTrigger trigger;
    public final long timestamp;
    public final Completer completer;

    public PendingCapture(AePrecaptureTrigger trigger, long timestamp, Completer completer) {
        this.trigger = trigger;
        this.timestamp = timestamp;
        this.completer = completer;
    }
}
