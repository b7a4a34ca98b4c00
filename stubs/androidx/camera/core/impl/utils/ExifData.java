// Stand-in for CameraX's androidx.camera.core.impl.utils.ExifData: only its Builder, which a
// CameraCaptureResult fills.
package androidx.camera.core.impl.utils;

/**
 * Builder has no setters in this stub, unlike CameraX's, which sets the Exif fields of a capture.
 */
public class ExifData {
    public static final class Builder {
    }
}
