// Stand-in for CameraX (not served): the FileOutputOptions internal (AutoValue) values app.camera.TaggedHandler
// builds; video.RecordOptions takes them.
package video;

import java.io.File;

public final class RecordOptionsImpl {
    public final long fileSizeLimit;
    public final long durationLimitMillis;
    public final File file;

    public RecordOptionsImpl(Long fileSizeLimit, Long durationLimitMillis, File file) {
        this.fileSizeLimit = fileSizeLimit;
        this.durationLimitMillis = durationLimitMillis;
        this.file = file;
    }
}
