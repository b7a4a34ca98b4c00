// Stand-in for CameraX's FocusMeteringControl (camera-camera2, not served here) under its short
// name, with the state its enableExternalFlashAeMode lambda (DeferredRunnable's default kind)
// reads and writes.
package app.camera2;

public final class AePrecaptureTrigger {
    public final SessionConfigurator configurator;
    public PendingCapture pending;
    public boolean enabled;
    public boolean active;

    public AePrecaptureTrigger(SessionConfigurator configurator) {
        this.configurator = configurator;
    }
}
