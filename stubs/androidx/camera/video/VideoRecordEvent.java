// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent with Start and Finalize. The events
// the recorder sends are of the most derived classes the tree casts them to (app.video.CaptureStarted /
// app.video.CaptureFinalized), so every name the tree uses for an event holds.
package androidx.camera.video;

public abstract class VideoRecordEvent implements video.CaptureEvent, app.video.CaptureEvent {
    private final OutputOptions outputOptions;

    VideoRecordEvent(OutputOptions outputOptions) {
        this.outputOptions = outputOptions;
    }

    /**
     * Unlike CameraX, events here carry no recording statistics, since this stub has no
     * getRecordingStats.
     */
    public OutputOptions getOutputOptions() {
        return outputOptions;
    }

    /**
     * Only Start and Finalize events are ever made. CameraX also sends Status events while
     * recording, and Pause and Resume events, which this stub never sends.
     */
    static VideoRecordEvent start(OutputOptions options) {
        return new app.video.CaptureStarted(options);
    }

    static VideoRecordEvent finalizeWith(OutputOptions options, OutputResults results, int error, Throwable cause) {
        return new app.video.CaptureFinalized(options, results, error, cause);
    }

    public static class Start extends VideoRecordEvent {
        protected Start(OutputOptions outputOptions) {
            super(outputOptions);
        }
    }

    public static class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_UNKNOWN = 1;
        public static final int ERROR_FILE_SIZE_LIMIT_REACHED = 2;
        public static final int ERROR_INSUFFICIENT_STORAGE = 3;
        public static final int ERROR_SOURCE_INACTIVE = 4;
        public static final int ERROR_INVALID_OUTPUT_OPTIONS = 5;
        public static final int ERROR_ENCODING_FAILED = 6;
        public static final int ERROR_RECORDER_ERROR = 7;
        public static final int ERROR_NO_VALID_DATA = 8;
        public static final int ERROR_DURATION_LIMIT_REACHED = 9;
        public static final int ERROR_RECORDING_GARBAGE_COLLECTED = 10;

        private final OutputResults outputResults;
        private final int error;
        private final Throwable cause;

        protected Finalize(OutputOptions outputOptions, OutputResults outputResults, int error, Throwable cause) {
            super(outputOptions);
            this.outputResults = outputResults;
            this.error = error;
            this.cause = cause;
        }

        public OutputResults getOutputResults() {
            return outputResults;
        }

        public boolean hasError() {
            return error != ERROR_NONE;
        }

        public int getError() {
            return error;
        }

        public Throwable getCause() {
            return cause;
        }
    }
}
