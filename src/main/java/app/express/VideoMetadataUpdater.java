/*
 * Fills in the size and duration of one express row after insertRecord has stored it with
 * placeholder values. For a video, run reads width, height, rotation and duration with
 * MediaMetadataRetriever; for an image it reads only the pixel bounds. It then writes video_size,
 * and for a video with a known duration also video_length, back to the row by id. Any failure is
 * swallowed, which leaves the row as inserted.
 */
package app.express;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import intrinsics.Checks;

import text.IntParser;

public final class VideoMetadataUpdater implements Runnable {

    public final Context context;
    public final boolean isVideo;
    public final String path;
    /**
     * Primary key returned by the insert; the update targets only this row.
     */
    public final long rowId;

    public VideoMetadataUpdater(Context ctx, long rowId, String path, boolean isVideo) {
        this.context = ctx;
        this.rowId = rowId;
        this.path = path;
        this.isVideo = isVideo;
    }

    @Override
    public void run() {
        long id = this.rowId;
        Context appCtx = this.context.getApplicationContext();
        Checks.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
        String path = this.path;
        boolean isVideo = this.isVideo;

        String vSize = "";
        long durationSec = 0;
        try {
            if (isVideo) {
                android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
                try {
                    mmr.setDataSource(path);
                    String wStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    int w = 0;
                    if (wStr != null) {
                        Integer parsed = IntParser.parseInt(wStr);
                        // Missing or unparseable metadata leaves the value at 0.
                        if (parsed != null) w = parsed;
                    }
                    String hStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    int h = 0;
                    if (hStr != null) {
                        Integer parsed = IntParser.parseInt(hStr);
                        if (parsed != null) h = parsed;
                    }
                    String rotStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    int rot = 0;
                    if (rotStr != null) {
                        Integer parsed = IntParser.parseInt(rotStr);
                        if (parsed != null) rot = parsed;
                    }
                    // Rotated videos report their dimensions swapped
                    if (rot == 90 || rot == 270) {
                        int tmp = w;
                        w = h;
                        h = tmp;
                    }
                    // For example, 1920x1080 with rotation 90 becomes 1080x1920, while a zero side
                    // leaves the size empty.
                    if (w > 0 && h > 0) {
                        vSize = w + "x" + h;
                    }
                    String durStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long durationMs = 0;
                    if (durStr != null) {
                        Long parsed = IntParser.parseLong(durStr);
                        if (parsed != null) durationMs = parsed;
                    }
                    // Milliseconds are truncated to whole seconds, so 12999 ms gives 12.
                    durationSec = durationMs / 1000;
                } finally {
                    // The retriever is released even when reading fails, and any failure during
                    // release is ignored.
                    try { mmr.release(); } catch (Throwable ignored) {}
                }
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the bounds are decoded, so no pixel memory is allocated; an unreadable file
                // gives no bounds and an empty size.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    vSize = opts.outWidth + "x" + opts.outHeight;
                }
            }

            ContentValues cv = new ContentValues();
            // video_size is always written, and it is empty when unknown.
            cv.put("video_size", vSize);
            // A zero duration keeps the stored length, which insertRecord set to 0 or to the
            // caller's duration.
            if (isVideo && durationSec > 0) {
                cv.put("video_length", (int) durationSec);
            }
            ExpressRepository.getDatabase(appCtx).update(
                    "express", cv, "id=?",
                    new String[]{String.valueOf(id)});
        } catch (Throwable ignored) {}
    }
}
