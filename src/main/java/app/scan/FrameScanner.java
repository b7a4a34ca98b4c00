/*
 * Common contract of the ML Kit and HMS Scan backends: choose formats, scan a bitmap or raw frame,
 * close.
 */
package app.scan;

import android.graphics.Bitmap;

public interface FrameScanner {
    void setCode128Only(boolean b);
    void scanBitmap(Bitmap bitmap, int rotateDegrees, ScanTask cb);
    void scanFrame(byte[] yuv420888, int w, int h, int rotateDegrees, ScanTask cb);
    void close();
}
