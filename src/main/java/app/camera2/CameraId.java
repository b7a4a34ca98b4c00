/*
 * Immutable value that pairs a camera id string with a configuration Identifier. Both fields are
 * required, and equality, hashing and text are all built from the pair.
 */
package app.camera2;

import androidx.camera.core.impl.Identifier;

public final class CameraId {
    public final String cameraIdString;
    public final Identifier cameraConfigId;

    /**
     * The string is checked first, so when both arguments are null the exception names
     * cameraIdString.
     */
    public CameraId(String cameraIdString, Identifier cameraConfigId) {
        if (cameraIdString != null) {
            this.cameraIdString = cameraIdString;
            if (cameraConfigId != null) {
                this.cameraConfigId = cameraConfigId;
                return;
            }
            throw new NullPointerException("Null cameraConfigId");
        }
        throw new NullPointerException("Null cameraIdString");
    }

    public boolean equals(Object other) {
        return other == this || ((other instanceof CameraId) && this.cameraIdString.equals(((CameraId) other).cameraIdString) && this.cameraConfigId.equals(((CameraId) other).cameraConfigId));
    }

    public int hashCode() {
        // Takes the string hash xor 1000003, multiplies it by 1000003, then xors in the config
        // hash. Equal pairs give equal hashes because equals compares the same two fields.
        return this.cameraConfigId.hashCode() ^ ((this.cameraIdString.hashCode() ^ 1000003) * 1000003);
    }

    public String toString() {
        return "CameraId{cameraIdString=" + this.cameraIdString + ", cameraConfigId=" + this.cameraConfigId + "}";
    }
}
