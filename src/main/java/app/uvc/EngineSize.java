/*
 * Immutable value holding a camera mode as type, width, height and frame rate, compared field by
 * field, so two instances with the same four ints are equal and hash alike.
 */
package app.uvc;

public final class EngineSize {
    public final int type;
    public final int width;
    public final int height;
    public final int fps;

    public EngineSize(int type, int width, int height, int fps) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EngineSize)) {
            return false;
        }
        EngineSize engineSize = (EngineSize) obj;
        return this.type == engineSize.type && this.width == engineSize.width && this.height == engineSize.height && this.fps == engineSize.fps;
    }

    @Override
    public final int hashCode() {
        // Folds the four fields with multiplier 31 in int arithmetic, which can wrap on overflow;
        // (1, 640, 480, 30) gives ((31+640)*31+480)*31+30 = 659,741.
        return (((((this.type * 31) + this.width) * 31) + this.height) * 31) + this.fps;
    }

    @Override
    public final String toString() {
        return "EngineSize(type=" + this.type + ", width=" + this.width + ", height=" + this.height + ", fps=" + this.fps + ')';
    }
}
