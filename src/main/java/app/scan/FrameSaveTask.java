/*
 * Saves one camera frame to disk for inspection, along with a text description. The NV21 bytes are
 * compressed to JPEG, decoded back to a Bitmap, rotated when rotation is non-zero, and
 * re-compressed at quality 85. The image file's name encodes the index, source, kind, hit or miss,
 * rotation and final size. A sidecar .txt with the same base name then records capture time,
 * geometry and a few controller fields. An exception at any stage ends the run.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import app.crash.Logger;

import app.imageanalysis.CloseUtils;

import text.StringFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FrameSaveTask implements Runnable {
    public final BarcodeScanProcessor controller;
    public final byte[] data;
    public final boolean found;
    public final boolean fullFrame;
    public final int height;
    public final String kind;
    public final File directory;
    public final long timestamp;
    public final int width;
    public final int rotation;
    public final int index;
    public final String source;
    public final int srcWidth;
    public final int srcHeight;
    public final Rect crop;

    /**
     * The controller is only stored here; its twoStepVerify, paused, confirmState and
     * maxSaveFrames are read when run executes, so the sidecar shows their values at save time,
     * not at construction.
     */
    public FrameSaveTask(byte[] data, int width, int height, int rotation, boolean found, int index, String source,
            String kind, File directory, long timestamp, int srcWidth, int srcHeight, Rect crop, boolean fullFrame,
            BarcodeScanProcessor controller) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.found = found;
        this.index = index;
        this.source = source;
        this.kind = kind;
        this.directory = directory;
        this.timestamp = timestamp;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.crop = crop;
        this.fullFrame = fullFrame;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte[] data = this.data;
        int width = this.width;
        int height = this.height;
        int rotation = this.rotation;
        boolean found = this.found;
        int index = this.index;
        String source = this.source;
        String kind = this.kind;
        File directory = this.directory;
        long timestamp = this.timestamp;
        int srcWidth = this.srcWidth;
        int srcHeight = this.srcHeight;
        Rect crop = this.crop;
        boolean fullFrame = this.fullFrame;
        BarcodeScanProcessor controller = this.controller;
        Bitmap decodeByteArray;
        String format;
        FileOutputStream fileOutputStream;
        try {
            // 17 is the NV21 image format.
            YuvImage yuvImage = new YuvImage(data, 17, width, height, null);
            // width * height is only the buffer's starting capacity; it grows as the JPEG needs.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(width * height);
            // The whole frame is encoded at quality 85; this intermediate JPEG exists only so
            // BitmapFactory can turn it into a Bitmap that a Matrix can rotate.
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 85, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // decodeByteArray returns null when decoding fails; in that case the name falls back
            // to the unrotated width and height, and no image bytes are written.
            decodeByteArray = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            if (rotation != 0 && decodeByteArray != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // For 90 or 270 the bitmap's sides swap, so a 640x480 frame with rotation 90 is
                // named with 480x640.
                decodeByteArray = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
            }
            String result = found ? "FOUND" : "miss";
            Object[] args = new Object[7];
            args[0] = Integer.valueOf(index);
            args[1] = source;
            args[2] = kind;
            args[3] = result;
            args[4] = Integer.valueOf(rotation);
            args[5] = Integer.valueOf(decodeByteArray != null ? decodeByteArray.getWidth() : width);
            args[6] = Integer.valueOf(decodeByteArray != null ? decodeByteArray.getHeight() : height);
            // For index 7, source cam, kind qr, a hit and that rotated frame, the name is
            // 007_cam_qr_FOUND_rot90_480x640.jpg; %03d pads to three digits, and larger indices
            // simply grow wider.
            format = String.format("%03d_%s_%s_%s_rot%d_%dx%d.jpg", Arrays.copyOf(args, 7));
            File file = new File(directory, format);
            fileOutputStream = new FileOutputStream(file);
        } catch (Exception e) {
            // The message is built, but nothing is written for it here.
            String message = StringFormatter.format("转存失败: ", e.getMessage());
            File logFile = Logger.logFile;
            return;
        }
        // Opening the stream has already created the file, so with a null bitmap an empty .jpg is
        // left and the sidecar is still written.
        if (decodeByteArray != null) {
            try {
                decodeByteArray.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            } catch (Throwable failure) {
                // The stream is closed with the compress failure attached and the failure is
                // rethrown, so an Exception lands in the inner catch and ends the run without a
                // sidecar.
                try {
                    CloseUtils.closeWithSuppressed(fileOutputStream, failure);
                    throw failure;
                } catch (Exception e) {
                    String message = StringFormatter.format("转存失败: ", e.getMessage());
                    File logFile = Logger.logFile;
                    return;
                }
            }
        }
        try {
            fileOutputStream.close();
            // Cutting the four-character extension turns ..._480x640.jpg into ..._480x640, so the
            // text file sits beside the image under the same base name.
            if (n3.n_2.A(format, ".jpg", false)) {
                format = format.substring(0, format.length() - 4);
            }
            // The time is formatted as HH:mm:ss.SSS in the default time zone from the frame's
            // timestamp; crop must be non-null, or the NullPointerException is caught below.
            FilesKt.writeText(new File(directory, format + ".txt"), "time=" + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(timestamp)) + "\nsource=" + source + " kind=" + kind + " found=" + found + " rotation=" + rotation + "\nsrc=" + srcWidth + "x" + srcHeight + " crop=[" + crop.left + "," + crop.top + "," + crop.right + "," + crop.bottom + "] size=" + width + "x" + height + " fullFrame=" + fullFrame + "\nrequireConfirm=" + controller.twoStepVerify + " paused=" + controller.paused + " confirmState=" + controller.confirmState + "\n", Charsets.UTF_8);
            int maxSaveFrames = controller.maxSaveFrames;
            // Once the index reaches the controller's maxSaveFrames, for example index 50 with a
            // limit of 50, a limit message naming the directory is built.
            if (index >= maxSaveFrames) {
                String message = "帧转存已达上限 " + maxSaveFrames + "，自动停止。目录: " + directory.getAbsolutePath();
                File logFile = Logger.logFile;
            }
        } catch (Exception e) {
            String message = StringFormatter.format("转存失败: ", e.getMessage());
            File logFile = Logger.logFile;
        }
    }
}
