/*
 * Decodes one camera frame on a worker thread and, when the full-frame pass yields no scan with a
 * non-blank value, retries on a crop around the most promising detection. The engine first rotates
 * the frame and decodes it. If refinement is needed, an NV21 crop around the chosen scan is cut
 * out and decoded again. A successful crop replaces the full-frame scans, and its top-left offset
 * travels with them so toScanHit can map coordinates back. The outcome reaches the ScanTask
 * through onResult, or through handleError if something throws while the engine is still open.
 */
package app.scan;

import android.graphics.Point;
import android.graphics.Rect;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;

import common.ImageFrame;

public final class RefineRunnable implements Runnable {

    /**
     * Raw frame in the camera's orientation; rotation is applied by the engine in run, and task
     * receives exactly one callback unless the engine is closed.
     */
    public final HmsScanEngine engine;
    public final byte[] data;
    public final int width;
    public final int height;
    public final int rotation;
    public final ScanTask task;

    public RefineRunnable(
            HmsScanEngine engine,
            byte[] data,
            int width,
            int height,
            int rotation,
            ScanTask task
    ) {
        this.engine = engine;
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.task = task;
    }

    @Override
    public final void run() {
        Rect cropRect;
        HmsScanEngine engine = this.engine;
        byte[] data = this.data;
        int width = this.width;
        int height = this.height;
        int rotation = this.rotation;
        ScanTask callback = this.task;
        // A closed engine ends the run before any callback, so neither onResult nor handleError is
        // invoked.
        if (engine.closed) {
            return;
        }
        try {
            ImageFrame rotated = engine.rotateFrame(data, width, height, rotation);
            byte[] frame = rotated.data;
            int frameWidth = rotated.width;
            int frameHeight = rotated.height;
            HmsScan[] scans = engine.decodeWithHms(frame, frameWidth, frameHeight);
            int left = 0;
            int top = 0;
            // Refinement runs only when firstNonBlankValue finds nothing; otherwise the full-frame
            // scans go straight to onResult with a zero offset.
            if (HmsScanEngine.firstNonBlankValue(scans) == null) {
                HmsScan preferred = null;
                if (scans != null) {
                    // A FORMAT_UNKNOWN scan is preferred as the crop anchor; with none, the first
                    // scan is used, and with no scans at all there is no crop.
                    for (HmsScan scan : scans) {
                        if (scan.getScanType() == HmsScanBase.FORMAT_UNKNOWN) {
                            preferred = scan;
                            break;
                        }
                    }
                }
                if (preferred == null && (scans == null || scans.length == 0)) {
                    preferred = null;
                } else if (preferred == null) {
                    preferred = scans[0];
                }
                if (preferred != null) {
                    cropRect = HmsScanEngine.computeCropRect(preferred, frameWidth, frameHeight);
                } else {
                    cropRect = null;
                }
                // Counts refinement attempts only, since it is reached solely on the no-value
                // path.
                engine.counter++;
                Point[] cornerPoints = preferred != null ? preferred.getCornerPoints() : null;
                // 细化诊断信息（当前未输出）
                String refineSummary = "frame#" + engine.counter
                        + " refine zoom=" + (preferred != null ? preferred.getZoomValue() : 0.0d)
                        + " pts=" + (cornerPoints != null ? cornerPoints.length : 0)
                        + " region=" + cropRect
                        + " " + frameWidth + "x" + frameHeight;
                if (cropRect != null) {
                    int cropLeft = cropRect.left;
                    int cropTop = cropRect.top;
                    int cropWidth = cropRect.width();
                    int cropHeight = cropRect.height();
                    int cropArea = cropWidth * cropHeight;
                    // 按 NV21 布局裁出 Y 平面与交错的 UV 平面
                    byte[] cropped = new byte[(cropArea * 3) / 2];
                    for (int row = 0; row < cropHeight; row++) {
                        // Luma row r of the crop starts at (cropTop + r) * frameWidth + cropLeft
                        // in the source, since the Y plane is stored row by row at full frame
                        // width.
                        System.arraycopy(frame, ((cropTop + row) * frameWidth) + cropLeft, cropped, row * cropWidth, cropWidth);
                    }
                    int frameArea = frameWidth * frameHeight;
                    int uvRows = cropHeight / 2;
                    for (int row = 0; row < uvRows; row++) {
                        // Each chroma row covers two luma rows and is frameWidth bytes wide,
                        // starting after the Y plane; e.g. frame 640x480, cropTop 100, row 0 reads
                        // from 307200 + 50 * 640 + cropLeft. Column pairs stay in chroma order
                        // only when cropLeft is even.
                        System.arraycopy(frame, (frameArea + ((cropTop / 2) + row) * frameWidth) + cropLeft, cropped, (row * cropWidth) + cropArea, cropWidth);
                    }
                    HmsScan[] croppedScans = engine.decodeWithHms(cropped, cropRect.width(), cropRect.height());
                    // Crop coordinates are adopted only when the crop actually yields a value;
                    // otherwise the original full-frame scans are reported with a zero offset.
                    if (HmsScanEngine.firstNonBlankValue(croppedScans) != null) {
                        scans = croppedScans;
                        left = cropRect.left;
                        top = cropRect.top;
                    } else {
                        left = 0;
                        top = 0;
                    }
                }
            }
            // Frame dimensions are the rotated ones, matching the space in which left and top were
            // measured.
            callback.onResult(HmsScanEngine.toScanHit(scans, left, top, frameWidth, frameHeight));
        } catch (Throwable t) {
            // Failures after the engine has closed are dropped silently, so no error or in-flight
            // clearing runs for them.
            if (!engine.closed) {
                callback.handleError(t);
            }
        }
    }
}
