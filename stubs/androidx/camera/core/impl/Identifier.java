// Stand-in for CameraX's androidx.camera.core.impl.Identifier: wraps a value and compares by it,
// so app.camera2.CameraId can compare camera configs.
package androidx.camera.core.impl;

public final class Identifier {
    private final Object value;

    private Identifier(Object value) {
        this.value = value;
    }

    /**
     * A null value is accepted here and fails only later, in hashCode; CameraX rejects it at
     * create.
     */
    public static Identifier create(Object value) {
        return new Identifier(value);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || (other instanceof Identifier && value.equals(((Identifier) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        return "Identifier{value=" + value + "}";
    }
}
