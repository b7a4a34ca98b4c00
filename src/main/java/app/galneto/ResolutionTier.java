/*
 * Immutable value describing one preview resolution tier, compared by label, width, height and fps
 * together.
 */
package app.galneto;

/**
 * 一档分辨率档位（用于自动分辨率梯度）。
 */
public final class ResolutionTier {
    public final String label;
    public final int width;
    public final int height;
    public final int fps;

    public ResolutionTier(int w, int h, int f, String s) {
        this.label = s;
        this.width = w;
        this.height = h;
        this.fps = f;
    }

    /**
     * Equality covers all four fields, so list lookups such as indexOf find a tier only when every
     * field matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof ResolutionTier) {
            ResolutionTier that = (ResolutionTier) obj;
            return this.label.equals(that.label) && this.width == that.width && this.height == that.height && this.fps == that.fps;
        } else {
            return false;
        }
    }

    /**
     * Combines the fields with the usual multiply-by-31 chain, in the same order equals checks
     * them.
     */
    @Override
    public int hashCode() {
        int hash = this.label.hashCode();
        hash = (hash * 31) + this.width;
        hash = (hash * 31) + this.height;
        return (hash * 31) + this.fps;
    }

    @Override
    public String toString() {
        return new StringBuilder("ResolutionTier(label=").append(this.label).append(", width=").append(this.width)
                .append(", height=").append(this.height).append(", fps=").append(this.fps).append(")").toString();
    }
}
