// Stand-in for CameraX (not served): androidx.camera.video.Recorder. A recording writes the bound camera's
// test-pattern frames (15 fps, scaled to 320 px wide) into an MP4 file (H.264, one video track, no audio),
// sending Start at once and Finalize once the file is complete.
package androidx.camera.video;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.TestPatternCamera;
import androidx.camera.core.impl.TestPatternFrame;
import androidx.camera.video.internal.Mp4Writer;
import androidx.core.util.Consumer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Recorder implements VideoOutput {
    /** Width of the stand-in's recorded frames (kept small: every frame is stored uncompressed). */
    public static final int RECORD_WIDTH = 320;
    public static final QualitySelector DEFAULT_QUALITY_SELECTOR = QualitySelector.fromOrderedList(
            Arrays.asList(Quality.FHD, Quality.HD, Quality.SD), FallbackStrategy.higherQualityOrLowerThan(Quality.FHD));

    private final MediaSpec mediaSpec;
    private volatile VideoCapture<?> source;
    private Session active;

    protected Recorder(MediaSpec mediaSpec) {
        this.mediaSpec = mediaSpec != null ? mediaSpec : new MediaSpec(DEFAULT_QUALITY_SELECTOR, 0);
    }

    public QualitySelector getQualitySelector() {
        return mediaSpec.getQualitySelector();
    }

    public int getTargetVideoEncodingBitRate() {
        return mediaSpec.getBitRate();
    }

    public PendingRecording prepareRecording(Context context, FileOutputOptions fileOutputOptions) {
        return new PendingRecording(context, this, fileOutputOptions);
    }

    /**
     * Unlike CameraX, which reads the capabilities from the given camera, this stub ignores
     * cameraInfo and gives every camera the same fixed capabilities.
     */
    public static VideoCapabilities getVideoCapabilities(CameraInfo cameraInfo) {
        return new VideoCapabilities() {
        };
    }

    /** The stream size of the selected quality (what VideoCapture reports as its resolution). */
    public Size getStreamSize() {
        return getQualitySelector().selectedQuality().getTypicalSize();
    }

    /** The size frames are stored at: the stream's aspect, RECORD_WIDTH wide, even sides. */
    public Size getRecordSize() {
        Size s = getStreamSize();
        // CameraX records at the stream size, but this stub stores frames only RECORD_WIDTH wide
        // with the stream's aspect. For example, a 1920x1080 stream gives 320*1080/1920 = 180 and
        // a 640x480 stream gives 240, and & ~1 clears the low bit so the height stays even.
        int h = (int) ((long) RECORD_WIDTH * s.getHeight() / s.getWidth()) & ~1;
        return new Size(RECORD_WIDTH, Math.max(2, h));
    }

    @Override
    public synchronized void onSourceChanged(VideoCapture<?> videoCapture, boolean bound) {
        if (bound) {
            source = videoCapture;
        } else if (source == videoCapture) {
            source = null;
            if (active != null) {
                active.finish(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE);
                active = null;
            }
        }
    }

    synchronized Recording start(PendingRecording pending, Executor executor, Consumer<? super VideoRecordEvent> listener) {
        if (active != null) {
            throw new IllegalStateException("A recording is already in progress. Previous recordings must be stopped"
                    + " before a new recording can be started.");
        }
        Recording recording = new O.E_2(this);
        VideoCapture<?> src = source;
        TestPatternCamera device = src != null ? src.device() : null;
        FileOutputOptions options = pending.getOutputOptions();
        if (device == null) {
            executor.execute(() -> listener.accept(VideoRecordEvent.finalizeWith(options, new OutputResults(Uri.EMPTY),
                    VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE, new IllegalStateException("VideoCapture is not bound"))));
            return recording;
        }
        active = new Session(recording, options, executor, listener, device, getRecordSize());
        active.begin();
        return recording;
    }

    synchronized void stop(Recording recording, int error) {
        if (active != null && active.recording == recording) {
            active.finish(error);
            active = null;
        }
    }

    /** One recording: frames go to a writer thread; Finalize is sent after the file is closed. */
    private static final class Session implements TestPatternCamera.FrameListener {
        final Recording recording;
        private final FileOutputOptions options;
        private final Executor executor;
        private final Consumer<? super VideoRecordEvent> listener;
        private final TestPatternCamera device;
        private final Size size;
        private final ExecutorService writerThread;
        private volatile Mp4Writer writer;
        private volatile Throwable failure;
        private volatile boolean finished;

        Session(Recording recording, FileOutputOptions options, Executor executor,
                Consumer<? super VideoRecordEvent> listener, TestPatternCamera device, Size size) {
            this.recording = recording;
            this.options = options;
            this.executor = executor;
            this.listener = listener;
            this.device = device;
            this.size = size;
            this.writerThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CameraX-standin-recorder");
                t.setDaemon(true);
                return t;
            });
        }

        void begin() {
            writerThread.execute(() -> {
                try {
                    writer = new Mp4Writer(options.getFile(), size.getWidth(), size.getHeight());
                    writer.writeFrame(device.currentFrame(size.getWidth(), size.getHeight()));
                } catch (Throwable t) {
                    failure = t;
                }
            });
            executor.execute(() -> listener.accept(VideoRecordEvent.start(options)));
            device.addListener(this);
        }

        @Override
        public int frameWidth() {
            return size.getWidth();
        }

        @Override
        public int frameHeight() {
            return size.getHeight();
        }

        @Override
        public void onFrame(TestPatternFrame frame) {
            if (finished) {
                return;
            }
            writerThread.execute(() -> {
                Mp4Writer w = writer;
                if (w == null || failure != null) {
                    return;
                }
                try {
                    w.writeFrame(frame);
                    long limit = options.getFileSizeLimit();
                    if (limit > 0 && options.getFile().length() >= limit) {
                        // In CameraX, reaching the file size limit ends the recording by itself
                        // with ERROR_FILE_SIZE_LIMIT_REACHED. Here it only stops further frames,
                        // and no Finalize comes until stop is called. That Finalize then reports
                        // ERROR_ENCODING_FAILED if no other error was requested.
                        failure = new IllegalStateException("File size limit reached");
                    }
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }

        void finish(int requestedError) {
            if (finished) {
                return;
            }
            finished = true;
            device.removeListener(this);
            writerThread.execute(() -> {
                int error = requestedError;
                Throwable cause = failure;
                Mp4Writer w = writer;
                try {
                    if (w != null) {
                        w.close();
                    }
                } catch (Throwable t) {
                    if (cause == null) {
                        cause = t;
                    }
                }
                if (w == null) {
                    error = VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS;
                } else if (cause != null && error == VideoRecordEvent.Finalize.ERROR_NONE) {
                    error = VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED;
                }
                File file = options.getFile();
                OutputResults results = new OutputResults(w != null ? Uri.fromFile(file) : Uri.EMPTY);
                VideoRecordEvent event = VideoRecordEvent.finalizeWith(options, results, error, cause);
                executor.execute(() -> listener.accept(event));
            });
            writerThread.shutdown();
        }
    }

    public static final class Builder {
        private QualitySelector qualitySelector = DEFAULT_QUALITY_SELECTOR;
        private int bitRate;

        public Builder setQualitySelector(QualitySelector qualitySelector) {
            this.qualitySelector = qualitySelector;
            return this;
        }

        /**
         * The bit rate is only stored and read back by getTargetVideoEncodingBitRate. Unlike
         * CameraX, which aims its encoder at it, this stub's encoder never uses it.
         */
        public Builder setTargetVideoEncodingBitRate(int bitrate) {
            this.bitRate = bitrate;
            return this;
        }

        /**
         * Ignores the executor, where CameraX runs the recorder's internal work on it. Here each
         * recording gets its own writer thread.
         */
        public Builder setExecutor(Executor executor) {
            return this;
        }

        /** The recorder, as the class the tree holds it under (O.D_2). */
        public Recorder build() {
            return new O.D_2(new MediaSpec(qualitySelector, bitRate), null, null);
        }
    }
}
