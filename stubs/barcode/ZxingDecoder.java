// Shared by the barcode-engine stand-ins (ML Kit's BarcodeScanning, HMS Scan Kit's ScanUtil): turns a
// frame into upright 8-bit luminance and decodes it with ZXing core, giving text, format and corners.
package barcode;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.qrcode.detector.Detector;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class ZxingDecoder {

    private static final Set<BarcodeFormat> ONE_D = EnumSet.of(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E);

    /** One decoded code; corners run clockwise from the code's top-left, in image pixels. */
    public static final class Hit {
        public final String text;
        public final BarcodeFormat format;
        public final Point[] corners;

        Hit(String text, BarcodeFormat format, Point[] corners) {
            this.text = text;
            this.format = format;
            this.corners = corners;
        }
    }

    private ZxingDecoder() {}

    /** Luminance (R + 2G + B) / 4 of each pixel, as ZXing's RGBLuminanceSource computes it. */
    public static byte[] lumaOf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            luma[i] = (byte) ((((c >> 16) & 0xff) + 2 * ((c >> 8) & 0xff) + (c & 0xff)) / 4);
        }
        return luma;
    }

    /**
     * Copies the w x h Y plane (rows of stride bytes) turned clockwise by rotation (0/90/180/270),
     * so 90 and 270 give an h x w image.
     */
    public static byte[] upright(byte[] y, int stride, int w, int h, int rotation) {
        byte[] out = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                byte v = y[row * stride + col];
                switch (rotation) {
                    case 90: out[col * h + (h - 1 - row)] = v; break;
                    case 180: out[(h - 1 - row) * w + (w - 1 - col)] = v; break;
                    case 270: out[(w - 1 - col) * h + row] = v; break;
                    default: out[row * w + col] = v; break;
                }
            }
        }
        return out;
    }

    /**
     * Decodes one code of the given formats, or returns null. A 1D code not found across the rows
     * is looked for again along the columns (the image turned by 90 degrees).
     */
    public static Hit decode(byte[] luma, int w, int h, Collection<BarcodeFormat> formats) {
        if (formats.isEmpty()) return null;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Returns at most one code, while ML Kit's scanner reports every code it finds in the
        // frame.
        Hit hit = decodeOnce(luma, w, h, hints);
        boolean wantsOneD = false;
        for (BarcodeFormat f : formats) wantsOneD |= ONE_D.contains(f);
        if (hit != null || !wantsOneD) return hit;
        Hit turned = decodeOnce(upright(luma, w, w, h, 90), h, w, hints);
        if (turned == null) return null;
        // A point (x', y') of the turned h x w image is (y', h - 1 - x') in this one.
        Point[] back = new Point[turned.corners.length];
        for (int i = 0; i < back.length; i++) {
            back[i] = new Point(turned.corners[i].y, h - 1 - turned.corners[i].x);
        }
        return new Hit(turned.text, turned.format, back);
    }

    /** Corners of a QR code whose finder patterns are found, even when it cannot be decoded. */
    public static Point[] findQrCorners(byte[] luma, int w, int h) {
        try {
            ResultPoint[] p = new Detector(binary(luma, w, h).getBlackMatrix()).detect(null).getPoints();
            return p.length >= 3 ? qrCorners(p) : null;
        } catch (ReaderException e) {
            return null;
        }
    }

    private static BinaryBitmap binary(byte[] luma, int w, int h) {
        return new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)));
    }

    private static Hit decodeOnce(byte[] luma, int w, int h, Map<DecodeHintType, Object> hints) {
        BinaryBitmap image = binary(luma, w, h);
        Result r;
        try {
            r = new MultiFormatReader().decode(image, hints);
        } catch (ReaderException e) {
            return null;
        }
        ResultPoint[] p = r.getResultPoints();
        Point[] corners;
        if (ONE_D.contains(r.getBarcodeFormat()) && p != null && p.length >= 2) {
            corners = oneDCorners(image, r, hints);
        } else if (r.getBarcodeFormat() == BarcodeFormat.QR_CODE && p != null && p.length >= 3) {
            corners = qrCorners(p);
        } else {
            corners = boxCorners(p);
        }
        return new Hit(r.getText(), r.getBarcodeFormat(), corners);
    }

    /**
     * ZXing gives a 1D code as two points on the row it read; the code's height is found by
     * reading the rows above and below until three rows in a row no longer give the same text.
     */
    private static Point[] oneDCorners(BinaryBitmap image, Result r, Map<DecodeHintType, Object> hints) {
        ResultPoint[] p = r.getResultPoints();
        int x0 = Math.round(Math.min(p[0].getX(), p[1].getX()));
        int x1 = Math.round(Math.max(p[0].getX(), p[1].getX()));
        int row = Math.round(p[0].getY());
        MultiFormatOneDReader reader = new MultiFormatOneDReader(hints);
        int top = row;
        for (int y = row - 1, misses = 0; y >= 0 && misses < 3; y--) {
            if (rowReads(reader, image, y, r.getText(), hints)) { top = y; misses = 0; } else misses++;
        }
        int bottom = row;
        for (int y = row + 1, misses = 0; y < image.getHeight() && misses < 3; y++) {
            if (rowReads(reader, image, y, r.getText(), hints)) { bottom = y; misses = 0; } else misses++;
        }
        return new Point[] {new Point(x0, top), new Point(x1, top), new Point(x1, bottom), new Point(x0, bottom)};
    }

    private static boolean rowReads(MultiFormatOneDReader reader, BinaryBitmap image, int y, String text,
                                    Map<DecodeHintType, Object> hints) {
        BitArray bits;
        try {
            bits = image.getBlackRow(y, null);
        } catch (NotFoundException e) {
            return false;
        }
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) bits.reverse();
            try {
                if (text.equals(reader.decodeRow(y, bits, hints).getText())) return true;
            } catch (ReaderException e) {
                // not readable this way round
            }
        }
        return false;
    }

    /**
     * ZXing gives a QR code as its finder-pattern centres (bottom-left, top-left, top-right); the
     * corners lie 3.5 modules further out along the code's two sides.
     */
    private static Point[] qrCorners(ResultPoint[] p) {
        ResultPoint bl = p[0], tl = p[1], tr = p[2];
        float module = 0;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if (p[i] instanceof FinderPattern) { module += ((FinderPattern) p[i]).getEstimatedModuleSize(); n++; }
        }
        float d = n == 0 ? 0 : 3.5f * module / n;
        float ux = tr.getX() - tl.getX(), uy = tr.getY() - tl.getY();
        float vx = bl.getX() - tl.getX(), vy = bl.getY() - tl.getY();
        float ul = (float) Math.hypot(ux, uy), vl = (float) Math.hypot(vx, vy);
        if (ul > 0) { ux = ux / ul * d; uy = uy / ul * d; }
        if (vl > 0) { vx = vx / vl * d; vy = vy / vl * d; }
        float brx = tr.getX() + bl.getX() - tl.getX(), bry = tr.getY() + bl.getY() - tl.getY();
        return new Point[] {
                point(tl.getX() - ux - vx, tl.getY() - uy - vy),
                point(tr.getX() + ux - vx, tr.getY() + uy - vy),
                point(brx + ux + vx, bry + uy + vy),
                point(bl.getX() - ux + vx, bl.getY() - uy + vy)};
    }

    private static Point[] boxCorners(ResultPoint[] p) {
        if (p == null || p.length == 0) return new Point[0];
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (ResultPoint q : p) {
            if (q == null) continue;
            l = Math.min(l, q.getX()); t = Math.min(t, q.getY());
            r = Math.max(r, q.getX()); b = Math.max(b, q.getY());
        }
        if (l > r) return new Point[0];
        return new Point[] {point(l, t), point(r, t), point(r, b), point(l, b)};
    }

    private static Point point(float x, float y) {
        return new Point(Math.round(x), Math.round(y));
    }
}
