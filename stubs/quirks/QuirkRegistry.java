// Stand-in for CameraX (not served): androidx.camera.core.internal.compat.quirk.DeviceQuirks
// (instance.getQuirk is DeviceQuirks.get). The stand-in camera has no device quirks.
package quirks;

import androidx.camera.core.impl.Quirk;

public final class QuirkRegistry {
    public static final QuirkRegistry instance = new QuirkRegistry();

    private QuirkRegistry() {}

    public Quirk getQuirk(Class quirkClass) {
        // Null for every class here, whereas DeviceQuirks.get returns the quirk when the device
        // has it.
        return null;
    }
}
