// Stand-in for CameraX (not served): androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk.
package androidx.camera.core.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

public class IncorrectJpegMetadataQuirk implements Quirk {
}
