// Stand-in for CameraX (not served): androidx.camera.video.FileOutputOptions.
package androidx.camera.video;

import java.io.File;

public class FileOutputOptions extends OutputOptions {
    private final File file;

    protected FileOutputOptions(File file, long fileSizeLimit, long durationLimitMillis) {
        super(fileSizeLimit, durationLimitMillis);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public static class Builder {
        private final File file;
        private long fileSizeLimit = FILE_SIZE_UNLIMITED;
        private long durationLimitMillis = DURATION_UNLIMITED;

        public Builder(File file) {
            this.file = file;
        }

        /**
         * Stores any value as given, while CameraX's builder rejects a negative limit with
         * IllegalArgumentException.
         */
        public Builder setFileSizeLimit(long fileSizeLimitInBytes) {
            this.fileSizeLimit = fileSizeLimitInBytes;
            return this;
        }

        public Builder setDurationLimitMillis(long durationLimitMillis) {
            this.durationLimitMillis = durationLimitMillis;
            return this;
        }

        /** The options, as the class the tree holds them under (video.RecordOptions). */
        public FileOutputOptions build() {
            return new video.RecordOptions(file, fileSizeLimit, durationLimitMillis);
        }
    }
}
