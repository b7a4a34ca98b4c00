// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (vision-common): holds a Bitmap or
// NV21/YV12 bytes with their size and rotation for the barcode stand-in to decode.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class InputImage {

    public static final int IMAGE_FORMAT_BITMAP = -1;

    private final Bitmap bitmap;
    private final ByteBuffer buffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(Bitmap bitmap, ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) throw new NullPointerException();
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees, IMAGE_FORMAT_BITMAP);
    }

    /** Like the real one, the bytes are wrapped, not copied: they are read when the detector runs. */
    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        if (byteArray == null) throw new NullPointerException();
        if (format != ImageFormat.NV21 && format != ImageFormat.YV12) throw new IllegalArgumentException();
        if (byteArray.length <= width * height) {
            throw new IllegalArgumentException("Image dimension, ByteBuffer size and format don't match. "
                    + "Please check if the ByteBuffer is in the decalred format.");
        }
        return new InputImage(null, ByteBuffer.wrap(byteArray), width, height, rotationDegrees, format);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRotationDegrees() { return rotationDegrees; }

    public int getFormat() { return format; }

    public Bitmap getBitmapInternal() { return bitmap; }

    public ByteBuffer getByteBuffer() { return buffer; }
}
