// Stand-in for CameraX (not served): androidx.camera.core.impl.Quirk.
package androidx.camera.core.impl;

public interface Quirk {
}
