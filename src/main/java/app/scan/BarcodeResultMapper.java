/*
 * Receives the barcode list from a successful ML Kit task and reduces it to at most one ScanHit.
 * The first barcode whose raw value is non-null and not blank is chosen, its value is trimmed, its
 * bounding box is divided by the frame size stored here, and a quality flag is set from the format
 * and the box's size and position. The hit, or null when nothing qualifies, goes to the ScanTask's
 * onResult, and SuccessResult.INSTANCE is returned either way.
 */
package app.scan;

import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.common.Barcode;

import app.functions.BooleanCallback;
import intrinsics.Checks;
import text.StringUtils;
import result.SuccessResult;

import java.util.Iterator;
import java.util.List;

/**
 * Maps an ML Kit barcode list to a ScanHit and passes it to the scan callback.
 */
public final class BarcodeResultMapper implements BooleanCallback {
    /**
     * Receives exactly one onResult call per invoke, with a ScanHit or null.
     */
    public final ScanTask callback;
    public final MlkitBarcodeScanner scanner;
    /**
     * Frame size that box coordinates are divided by; MlkitBarcodeScanner passes it already
     * swapped for 90 and 270 degree rotations.
     */
    public final int width;
    public final int height;

    public BarcodeResultMapper(ScanTask callback,MlkitBarcodeScanner scanner,int w,int h){
        this.callback=callback;
        this.scanner=scanner;
        this.width=w;
        this.height=h;
    }
    @Override
    public Object invoke(Object o) {
        // Unchecked cast: the success value of BarcodeScanner.process is a List of Barcode.
        List<Barcode> barcodes = (List<Barcode>) o;
        Checks.checkNotNull(barcodes);
        // Calling getClass on a null reference throws NullPointerException, so a mapper built
        // without a scanner fails here before any result is sent.
        scanner.getClass();
        ScanHit res = null;

        // Find first non-blank value and map box
        Iterator iterator = barcodes.iterator();

        Barcode chosen;
        // Stops at the first usable barcode and ignores the rest; an empty list, or one with only
        // null or blank values, leaves chosen null.
        while(true) {
            if (!iterator.hasNext()) {
                chosen = null;
                break;
            }

            Object element = iterator.next();
            String v = ((Barcode)element).getRawValue();
            if ((v != null) && !StringUtils.isBlank(v)) {
                chosen = (Barcode)element;
                break;
            }
        }

        if (chosen != null) {
            String value = chosen.getRawValue();
            Checks.checkNotNull(value);
            String code = StringUtils.trim(value).toString();
            // Guards against a value that trims down to nothing, in which case res stays null.
            if (code.length() != 0) {
                Rect b = chosen.getBoundingBox();
                int width = this.width;
                int height = this.height;

                RectF normBox = null;
                // The box stays null when ML Kit gives no bounding box, or when a dimension is
                // zero or negative, which would otherwise divide by zero. Example: left 100 on a
                // width of 400 gives 0.25.
                if (b != null && width > 0 && height > 0) {
                    float left = b.left / (float) width;
                    float top = b.top / (float) height;
                    float right = b.right / (float) width;
                    float bottom = b.bottom / (float) height;
                    normBox = new RectF(left, top, right, bottom);
                }

                // Heuristic: QR codes, or a box that is big enough and lies fully inside the frame
                boolean highQuality;
                if (chosen.getFormat() == Barcode.FORMAT_QR_CODE) {
                    highQuality = true;
                } else if (b != null) {
                    // A box needs at least 3% of the frame height and 15% of the frame width; on a
                    // 1080-wide frame that is at least 162 px across. It must also lie strictly
                    // inside the frame, not touching any edge.
                    boolean bigEnough = b.height() >= height * 0.03f && b.width() >= width * 0.15f;
                    boolean centerish = b.left > 0 && b.top > 0 && b.right < width && b.bottom < height;
                    highQuality = bigEnough && centerish;
                } else {
                    highQuality = false;
                }

                res = new ScanHit(code, normBox, highQuality);
            }
        }
        // Also runs when no barcode qualified, so the callback sees null rather than no call at
        // all.
        callback.onResult(res);
        return SuccessResult.INSTANCE;
    }

}
