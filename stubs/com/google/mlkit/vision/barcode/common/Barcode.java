// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (barcode-scanning-common): one
// code found by the ZXing-backed BarcodeScanning stand-in, with ML Kit's format values.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;
    private final Rect boundingBox;
    private final Point[] cornerPoints;

    /** Points run clockwise from the code's top-left corner, in upright-image pixels. */
    public Barcode(String rawValue, int format, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.format = format;
        this.cornerPoints = cornerPoints;
        Rect box = null;
        for (Point p : cornerPoints) {
            if (box == null) box = new Rect(p.x, p.y, p.x, p.y); else box.union(p.x, p.y);
        }
        this.boundingBox = box;
    }

    public String getRawValue() { return rawValue; }

    public int getFormat() { return format; }

    public Rect getBoundingBox() { return boundingBox; }

    public Point[] getCornerPoints() { return cornerPoints; }
}
