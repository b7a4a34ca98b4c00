/*
 * Immutable pairing of a bitmap with its rotation value, carried as a RangeUtils subtype.
 */
package app.scan;

import android.graphics.Bitmap;

import app.exec.RangeUtils;

public final class BitmapResult extends RangeUtils {
    public final Bitmap bitmap;
    public final int rotation;

    public BitmapResult(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }
}
