// Stand-in for HMS Scan Kit's com.huawei.hms.hmsscankit.ScanUtil (Scan Kit is not served): decodes a
// YUV frame or a Bitmap with ZXing (barcode.ZxingDecoder) on the calling thread, in the frame's own
// pixel coordinates. Only the QR code and Code 128 types are mapped.
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.YuvImage;

import barcode.ZxingDecoder;

import com.google.zxing.BarcodeFormat;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.huawei.hms.ml.scan.HmsScanFrame;
import com.huawei.hms.ml.scan.HmsScanFrameOptions;
import com.huawei.hms.ml.scan.HmsScanResult;

import java.util.EnumSet;
import java.util.Set;

public class ScanUtil {

    private ScanUtil() {}

    /** Reads the frame's Y plane (NV21 and the other YuvImage formats start with it). */
    public static HmsScanResult decode(Context context, HmsScanFrame frame, HmsScanFrameOptions options) {
        YuvImage yuv = frame.getYuvImage();
        int w = yuv.getWidth();
        int h = yuv.getHeight();
        byte[] luma = ZxingDecoder.upright(yuv.getYuvData(), yuv.getStrides()[0], w, h, 0);
        return new HmsScanResult(scan(luma, w, h, options.mode));
    }

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        return scan(ZxingDecoder.lumaOf(bitmap), bitmap.getWidth(), bitmap.getHeight(), options.mode);
    }

    /**
     * One decoded code, else a FORMAT_UNKNOWN candidate with the corners of a QR code that was found
     * but not decoded (when QR codes are asked for), else an empty array.
     */
    private static HmsScan[] scan(byte[] luma, int w, int h, int types) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((types & HmsScanBase.QRCODE_SCAN_TYPE) != 0) formats.add(BarcodeFormat.QR_CODE);
        if ((types & HmsScanBase.CODE128_SCAN_TYPE) != 0) formats.add(BarcodeFormat.CODE_128);
        ZxingDecoder.Hit hit = ZxingDecoder.decode(luma, w, h, formats);
        if (hit != null) {
            int type = hit.format == BarcodeFormat.QR_CODE ? HmsScanBase.QRCODE_SCAN_TYPE
                    : hit.format == BarcodeFormat.CODE_128 ? HmsScanBase.CODE128_SCAN_TYPE : HmsScanBase.FORMAT_UNKNOWN;
            // zoomValue is always 1.0 here, so no zoom is ever suggested, whereas Scan Kit sets it
            // when the camera should zoom in.
            return new HmsScan[] {new HmsScan(type, hit.text, hit.corners, 1.0)};
        }
        if (formats.contains(BarcodeFormat.QR_CODE)) {
            Point[] corners = ZxingDecoder.findQrCorners(luma, w, h);
            if (corners != null) return new HmsScan[] {new HmsScan(HmsScanBase.FORMAT_UNKNOWN, "", corners, 1.0)};
        }
        return new HmsScan[0];
    }
}
