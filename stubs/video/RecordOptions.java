// Stand-in for CameraX (not served): androidx.camera.video.FileOutputOptions under the name CameraClickListener
// holds it as (the class the stand-in's FileOutputOptions are).
package video;

import androidx.camera.video.FileOutputOptions;

import java.io.File;

public class RecordOptions extends FileOutputOptions {
    public RecordOptions(File file, long fileSizeLimit, long durationLimitMillis) {
        super(file, fileSizeLimit, durationLimitMillis);
    }

    /** From the values app.camera.TaggedHandler's FileOutputOptions builder checked. */
    public RecordOptions(RecordOptionsImpl values) {
        this(values.file, values.fileSizeLimit, values.durationLimitMillis);
    }
}
