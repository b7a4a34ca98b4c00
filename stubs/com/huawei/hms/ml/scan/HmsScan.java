// Stand-in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScan: one code from the ZXing-backed ScanUtil
// stand-in, or (scanType FORMAT_UNKNOWN, empty value) a QR code found but not decoded.
package com.huawei.hms.ml.scan;

import android.graphics.Point;

public class HmsScan extends HmsScanBase {

    public String originalValue;
    public int scanType;
    public Point[] cornerPoints;
    public double zoomValue;

    public HmsScan(int scanType, String originalValue, Point[] cornerPoints, double zoomValue) {
        this.scanType = scanType;
        this.originalValue = originalValue;
        this.cornerPoints = cornerPoints;
        this.zoomValue = zoomValue;
    }

    public int getScanType() { return scanType; }

    public Point[] getCornerPoints() { return cornerPoints; }

    public double getZoomValue() { return zoomValue; }
}
