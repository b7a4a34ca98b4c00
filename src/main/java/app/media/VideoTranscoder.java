/*
 * Turns one recorded MP4 into another in a single call to run, which owns every resource and
 * releases all of them in its finally block. run picks the first video and audio tracks and adds
 * the audio track to the muxer up front. It then either copies the video samples with copySamples,
 * or goes through reencode, which feeds the decoder, paints each decoded frame, hands it to
 * encodeFrame and moves encoder output into the muxer with drain. muxer, muxerStarted,
 * outVideoTrack and info are shared by these methods. On the re-encode path only drain starts the
 * muxer, once the encoder reports its format; audio is always copied last.
 */
package app.media;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

import app.camera.util.CameraUiUtils;

/**
 * The built-in recording's post-processing (RangeUtils.transcodeVideo): source is read with
 * MediaExtractor and written to target with MediaMuxer. With the watermark on, the video track is
 * decoded, each frame gets the order number and the recording time (startMillis + frame time)
 * drawn by WatermarkRenderer, and it is encoded again as H.264; otherwise the video samples are
 * copied. The audio track is copied when hasAudio is set. log keeps each step and the failure.
 */
public final class VideoTranscoder {
    /**
     * Each dequeue waits at most 10 ms. drain's 500-try limit therefore gives about 5 s.
     */
    private static final long TIMEOUT_US = 10000L;

    public final File source;
    public final File target;
    public final boolean hasAudio;
    public final String order;
    public final long startMillis;
    public final boolean watermark;
    /**
     * Holds one line per step from note, ending with the byte count on success or the exception on
     * failure, so callers can read why run returned false.
     */
    public final StringBuilder log = new StringBuilder();

    /**
     * Created in run, started either there (copy path) or in drain (re-encode path). muxerStarted
     * tells the finally block whether stop is still owed.
     */
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private int outVideoTrack = -1;
    /**
     * Shared by reencode's decoder dequeue and drain's encoder dequeue, so each caller must read
     * the fields it needs right after its own dequeue.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public VideoTranscoder(File source, File target, boolean hasAudio, String order, long startMillis, boolean watermark) {
        this.source = source;
        this.target = target;
        this.hasAudio = hasAudio;
        this.order = order;
        this.startMillis = startMillis;
        this.watermark = watermark;
    }

    private void note(String msg) {
        log.append(msg).append('\n');
    }

    /**
     * Returns true only after muxer.stop succeeds. A missing video track, an encoder that never
     * reports a format, or any Throwable is noted in log and gives false.
     */
    public boolean run() {
        note("transcode " + source.getName() + " (" + source.length() + " bytes) -> " + target.getName()
                + " watermark=" + watermark + " audio=" + hasAudio);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int videoTrack = -1;
            int audioTrack = -1;
            // The first match of each kind wins. Tracks [audio/mp4a, video/avc] give video=1 and
            // audio=0; a track without a MIME type is skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
            }
            note("tracks=" + extractor.getTrackCount() + " video=" + videoTrack + " audio=" + audioTrack);
            if (videoTrack < 0) {
                note("no video track");
                return false;
            }
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
            muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer takes the orientation hint only before start, so it is set before any
            // track is added.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            int outAudioTrack = -1;
            // Audio is added before the muxer starts because MediaMuxer rejects addTrack after
            // start. An audio track is written only when hasAudio is set and the source has one.
            if (hasAudio && audioTrack >= 0) {
                outAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
            }
            if (watermark) {
                int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(videoFormat, null, null, 0);
                decoder.start();
                MediaFormat encFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // The flexible YUV format lets encodeFrame write frames through getInputImage
                // planes instead of a fixed byte layout.
                encFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Without a source bit rate, the fallback is width*height*4, so 1280x720 gets
                // 3,686,400 bit/s. The frame rate falls back to 30, and KEY_I_FRAME_INTERVAL 1
                // asks for a key frame every second.
                encFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoFormat.containsKey(MediaFormat.KEY_BIT_RATE)
                        ? videoFormat.getInteger(MediaFormat.KEY_BIT_RATE) : width * height * 4);
                encFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                        ? videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                encFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                note("re-encode " + width + "x" + height);
                // The muxer is not started here: drain adds the video track and starts it when the
                // encoder first emits INFO_OUTPUT_FORMAT_CHANGED.
                int frames = reencode(extractor, videoTrack, decoder, encoder, width, height);
                note("frames=" + frames);
            } else {
                outVideoTrack = muxer.addTrack(videoFormat);
                muxer.start();
                muxerStarted = true;
                note("video samples=" + copySamples(extractor, videoTrack, outVideoTrack));
            }
            // Only reachable as false on the re-encode path, where an encoder that never reported
            // a format leaves the muxer unstarted.
            if (!muxerStarted) {
                note("encoder gave no output format");
                return false;
            }
            // copySamples deselects every track and seeks back to 0 itself, so where reencode left
            // the extractor does not matter.
            if (outAudioTrack >= 0) {
                note("audio samples=" + copySamples(extractor, audioTrack, outAudioTrack));
            }
            muxer.stop();
            // Cleared so the finally block does not stop the muxer a second time.
            muxerStarted = false;
            note("done " + target.length() + " bytes");
            return true;
        } catch (Throwable t) {
            note("failed: " + t);
            return false;
        } finally {
            // Codecs go first. The muxer is stopped there only if a failure left it running, and
            // its exceptions are swallowed so extractor.release always runs.
            release(decoder);
            release(encoder);
            try {
                if (muxer != null) {
                    if (muxerStarted) muxer.stop();
                    muxer.release();
                }
            } catch (Throwable ignored) {
            }
            extractor.release();
        }
    }

    /**
     * stop and release each have their own try, so a codec whose stop throws is still released.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (Throwable ignored) {
        }
        try {
            codec.release();
        } catch (Throwable ignored) {
        }
    }

    /** Copies one track's samples as they are; returns how many were written. */
    private int copySamples(MediaExtractor extractor, int track, int outTrack) {
        // Only the chosen track stays selected, so readSampleData returns just its samples,
        // starting from the first sync sample at or before 0.
        for (int i = 0; i < extractor.getTrackCount(); i++) extractor.unselectTrack(i);
        extractor.selectTrack(track);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        MediaFormat format = extractor.getTrackFormat(track);
        // The buffer is sized from KEY_MAX_INPUT_SIZE or 1 MiB, and never below 64 KiB. A max
        // input size of 8192 still allocates 65,536 bytes.
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20;
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(size, 1 << 16));
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        int count = 0;
        while (true) {
            buffer.clear();
            int n = extractor.readSampleData(buffer, 0);
            if (n < 0) break;
            // The extractor's sync flag becomes the muxer's key-frame flag. Other sample flags are
            // dropped.
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // The position is reset and the limit set to n so the muxer writes exactly the n bytes
            // just read.
            buffer.position(0);
            buffer.limit(n);
            sample.set(0, n, extractor.getSampleTime(), flags);
            muxer.writeSampleData(outTrack, buffer, sample);
            count++;
            extractor.advance();
        }
        return count;
    }

    /** Decode, watermark and encode the video track; returns the number of frames encoded. */
    private int reencode(MediaExtractor extractor, int track, MediaCodec decoder, MediaCodec encoder, int width, int height) {
        // Only the video track is selected here, so readSampleData feeds the decoder nothing else.
        extractor.selectTrack(track);
        WatermarkRenderer renderer = new WatermarkRenderer();
        // Starts null. Each result of CameraUiUtils.yuv420ToNv21 is kept and handed back on the
        // next frame.
        byte[] nv21 = null;
        boolean inputDone = false;
        boolean decodeDone = false;
        int frames = 0;
        // Each pass feeds at most one input sample, takes at most one decoded frame, and drains
        // the encoder. The loop ends when the decoder's end-of-stream buffer comes out.
        while (!decodeDone) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int n = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    // A negative size means the extractor is exhausted. One empty end-of-stream
                    // buffer is queued, and inputDone stops further feeding.
                    if (n < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out >= 0) {
                // Both values are copied out now, because encodeFrame and drain reuse info and
                // would overwrite them.
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                long ptsUs = info.presentationTimeUs;
                if (info.size > 0) {
                    Image image = decoder.getOutputImage(out);
                    if (image != null) {
                        nv21 = CameraUiUtils.yuv420ToNv21(image, nv21);
                        image.close();
                        // The stamped time is startMillis plus the frame time in ms. A frame at
                        // 2,500,000 µs gets startMillis + 2500.
                        renderer.applyWatermark(nv21, width, height, order, false, startMillis + ptsUs / 1000, false, false);
                        encodeFrame(encoder, nv21, width, height, ptsUs, false);
                        frames++;
                    }
                }
                // Released without rendering, since the decoder was configured with no output
                // surface.
                decoder.releaseOutputBuffer(out, false);
                if (eos) {
                    // The encoder's end-of-stream carries the last decoded frame's timestamp.
                    encodeFrame(encoder, null, width, height, ptsUs, true);
                    decodeDone = true;
                }
            }
            // Draining every pass keeps encoder output moving, so encodeFrame seldom finds the
            // encoder full.
            drain(encoder, false);
        }
        // Waits for the encoder's end-of-stream buffer so the last frames reach the muxer.
        drain(encoder, true);
        return frames;
    }

    /** Queues one NV21 frame (or the end of stream) into the encoder, draining it while it is full. */
    private void encodeFrame(MediaCodec encoder, byte[] nv21, int width, int height, long ptsUs, boolean eos) {
        // When no input buffer is free, output is drained to make room and the request is retried.
        // The loop only leaves after a buffer was queued.
        while (true) {
            int in = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (in < 0) {
                drain(encoder, false);
                continue;
            }
            if (eos) {
                encoder.queueInputBuffer(in, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            Image image = encoder.getInputImage(in);
            Image.Plane[] planes = image.getPlanes();
            // Y rows, then the half-size U and V planes from NV21's interleaved V,U pairs.
            putPlane(planes[0], nv21, 0, 1, width, height, width);
            // NV21 stores chroma as V,U pairs after the Y plane, so U starts one byte later and
            // every second byte is taken. In a 4x2 frame, V sits at 8 and U at 9. srcRowStride
            // stays width because each interleaved chroma row is width bytes.
            putPlane(planes[1], nv21, width * height + 1, 2, width / 2, height / 2, width);
            putPlane(planes[2], nv21, width * height, 2, width / 2, height / 2, width);
            // The reported size is the NV21 frame size, for example 1280x720 gives 1,382,400
            // bytes.
            encoder.queueInputBuffer(in, 0, width * height * 3 / 2, ptsUs, 0);
            return;
        }
    }

    /**
     * Writes w by h samples, reading src every step bytes and placing them by the plane's own row
     * and pixel stride. Absolute puts leave the buffer position alone, and positions past the
     * limit (short last rows) are skipped.
     */
    private static void putPlane(Image.Plane plane, byte[] src, int offset, int step, int w, int h, int srcRowStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < h; row++) {
            int srcPos = offset + row * srcRowStride;
            int dstPos = row * rowStride;
            for (int col = 0; col < w; col++) {
                int pos = dstPos + col * pixelStride;
                if (pos < buffer.limit()) buffer.put(pos, src[srcPos + col * step]);
            }
        }
    }

    /** Moves the encoder's output into the muxer; with endOfStream it waits for the last buffer. */
    private void drain(MediaCodec encoder, boolean endOfStream) {
        // Counts consecutive empty dequeues; only the end-of-stream case uses it.
        int idle = 0;
        while (true) {
            int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end, up to 5 s without output is waited for the last buffer.
                if (!endOfStream || ++idle > 500) return;
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Happens once per encoder. The audio track was added earlier, so the muxer starts
                // with both tracks.
                outVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (out >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(out);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers are skipped because the muxer takes that data from the
                // output format. Output that arrives before the muxer has started is dropped.
                if (!config && info.size > 0 && muxerStarted && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(outVideoTrack, data, info);
                }
                encoder.releaseOutputBuffer(out, false);
                // The end-of-stream buffer ends draining even when endOfStream is false.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}
