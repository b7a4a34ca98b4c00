/*
 * Gathers static helpers that forward to Kotlin standard-library calls, a child-view lookup, a
 * settings read and audio-spec defaults. It also holds two volatile fields that other classes read
 * and write across threads, and two empty instance callbacks for subclasses to override.
 * transcodeVideo runs one VideoTranscoder pass synchronously on the calling thread and leaves that
 * pass's log in diagnostic.
 */
package app.exec;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

/**
 * One short name over several things. Library helpers: kotlin.ranges coerceIn (clamp*), listOf
 * (singleton), kotlin.io copyTo (copyStream) and androidx.viewbinding.ViewBindings.findChildViewById
 * (findChildView, written out here since viewbinding is not on the class path).
 * The app's "tag switch" setting (isFeatureEnabled). And a base class: Material's
 * TextAppearanceFontCallback for ChipFontCallback, whose two callbacks do nothing here, and the
 * sealed frame type FrameResult and BitmapResult extend.
 */
public class RangeUtils {
    /** The shared main-thread executor (CameraUiUtils.getMainThreadExecutor creates it once). */
    public static volatile MainThreadExecutor instance;

    /** What the last transcodeVideo did or where it failed (VideoTranscodeTask writes it to transcode_diag.txt). */
    public static volatile String diagnostic = "";

    /** The built-in recording's watermark/audio pass into target (app.media.VideoTranscoder). */
    public static boolean transcodeVideo(java.io.File source, java.io.File target, boolean hasAudio, String order, long startMillis, boolean watermark) {
        app.media.VideoTranscoder transcoder = new app.media.VideoTranscoder(source, target, hasAudio, order, startMillis, watermark);
        boolean ok = transcoder.run();
        // Written after every run, whether it succeeded or failed, so diagnostic describes the
        // latest finished call. Concurrent calls overwrite each other's log.
        diagnostic = transcoder.log.toString();
        return ok;
    }

    public static int clamp(int value, int min, int max) {
        // coerceIn throws IllegalArgumentException when min is greater than max. clamp(15, 0, 10)
        // gives 10 and clamp(-3, 0, 10) gives 0.
        return RangesKt.coerceIn(value, min, max);
    }

    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static long clampLong(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static <T> List<T> singleton(T element) {
        return CollectionsKt.listOf(element);
    }

    public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // Kotlin's copyTo returns the number of bytes copied and closes neither stream, so the
        // caller still owns both.
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildView(View rootView, int id) {
        // A non-ViewGroup has no children to search, so the result is null even when that view
        // itself carries the id.
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        // The root itself is never tested. Each direct child's subtree is searched in child order,
        // and the first hit wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }

    /** The "tag_switch_enabled" setting in galneto_settings, on unless switched off. */
    public static boolean isFeatureEnabled(Context context) {
        // Mode 0 is MODE_PRIVATE.
        return context.getApplicationContext().getSharedPreferences("galneto_settings", 0)
                .getBoolean("tag_switch_enabled", true);
    }

    /** TextAppearanceFontCallback.onFontRetrieved */
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {}

    /** TextAppearanceFontCallback.onFontRetrievalFailed */
    public void onFontRetrievalFailed(int reason) {}

    // CameraX's AudioConfigUtil, for the default audio resolver (TaggedHandler.get): the audio
    // source (AUTO → CAMCORDER), the source format (AUTO → PCM 16 bit), and the sample rate, the
    // preferred one when the range holds it, else the range's nearest bound.

    public static int resolveBitRate(video.AudioSpec spec) {
        // -1 marks an unset value and is replaced by the fallback constant. Any other value passes
        // through unchanged.
        return spec.bitRate == -1 ? android.media.MediaRecorder.AudioSource.CAMCORDER : spec.bitRate;
    }

    public static int resolveSampleFormat(video.AudioSpec spec) {
        return spec.sampleFormat == -1 ? android.media.AudioFormat.ENCODING_PCM_16BIT : spec.sampleFormat;
    }

    public static int resolveSampleRate(android.util.Range range, int channelCount, int sampleFormat, Integer preferred) {
        // With range [8000, 48000], a preferred 44100 is returned as it is and 96000 becomes
        // 48000.
        return ((android.util.Range<Integer>) range).clamp(preferred);
    }
}
