// Stand-in for CameraX (not served): androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk with its short
// members (a = the affected Samsung models, d() = whether this is another affected device; none here).
package androidx.camera.core.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

import java.util.Collections;
import java.util.Set;

/**
 * a is empty and d() always false here, so no device has this quirk; CameraX lists affected
 * models.
 */
public class LargeJpegImageQuirk implements Quirk {
    public static final Set<String> a = Collections.emptySet();

    public static boolean d() {
        return false;
    }
}
