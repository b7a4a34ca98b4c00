// Stand-in for CameraX (not served): androidx.camera.core.internal.compat.quirk.OnePixelShiftQuirk (no stand-in
// camera has it).
package androidx.camera.core.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

public class OnePixelShiftQuirk implements Quirk {
}
