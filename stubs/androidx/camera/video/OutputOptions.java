// Stand-in for CameraX (not served): androidx.camera.video.OutputOptions.
package androidx.camera.video;

public abstract class OutputOptions {
    public static final int FILE_SIZE_UNLIMITED = 0;
    public static final int DURATION_UNLIMITED = 0;

    private final long fileSizeLimit;
    private final long durationLimitMillis;

    OutputOptions(long fileSizeLimit, long durationLimitMillis) {
        this.fileSizeLimit = fileSizeLimit;
        this.durationLimitMillis = durationLimitMillis;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public long getDurationLimitMillis() {
        return durationLimitMillis;
    }
}
