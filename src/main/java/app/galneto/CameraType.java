package app.galneto;

/**
 * {@link ConnectionMode} under the name the Java callers compare {@code cameraMode} with: the same
 * enum constants, so {@code fragment.cameraMode == CameraType.USB} is the ConnectionMode test.
 */
public final class CameraType {
    public static final ConnectionMode NONE = ConnectionMode.NONE;
    public static final ConnectionMode USB = ConnectionMode.USB;
    public static final ConnectionMode BUILTIN = ConnectionMode.BUILTIN;

    private CameraType() {}
}
