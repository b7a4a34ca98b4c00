/*
 * ML Kit backend. Each bitmap or NV21 frame is handed to the current BarcodeScanner together with
 * its rotation, and the returned Task gets two listeners wrapped in CallbackDispatcher. On success
 * the barcodes go through BarcodeResultMapper; on failure the ScanTask itself is notified. Results
 * arrive later through those listeners. The scanner field must be assigned before the first scan
 * call.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

import app.camera.CallbackDispatcher;
import intrinsics.Checks;

/**
 * =========================================================
 * MLKit backend
 * =========================================================
 */
public final class MlkitBarcodeScanner implements FrameScanner{


    public volatile boolean code128Only;
    /**
     * Assigned by BarcodeScanProcessor when it creates this engine, and again by setCode128Only;
     * both scan methods and close read it.
     */
    public volatile BarcodeScanner scanner;


    @Override
    public void setCode128Only(boolean enable) {

        // Does nothing when the flag is unchanged, so a scanner client is built only when the
        // format set actually changes.
        if (code128Only == enable) return;
        code128Only = enable;

        scanner=ScannerFactory.createScanner(code128Only);
    }

    @Override
    public void scanBitmap(final Bitmap bmp, int rotate, ScanTask cb) {
        InputImage image = InputImage.fromBitmap(bmp, rotate);
        Checks.checkNotNullExpressionValue(image, "fromBitmap(...)");
        // For 90 or 270 degrees the mapper gets the upright size. Example: a 1280x720 bitmap at
        // rotate 90 is normalized against 720 wide and 1280 high.
        boolean swapXy = rotate%180!=0;
        int w = swapXy ? bmp.getHeight() : bmp.getWidth();
        int h = swapXy ? bmp.getWidth() : bmp.getHeight();
        Task task = scanner.process(image);
        BarcodeResultMapper mlkitCallback = new BarcodeResultMapper(cb, this, w,h);
                task.addOnSuccessListener(new CallbackDispatcher(mlkitCallback, 3))
                .addOnFailureListener(new CallbackDispatcher(cb, 4));

    }

    @Override
    public void scanFrame(byte[] nv21, int w, int h, int rotate, ScanTask cb) {
        // MLKit can consume NV21 bytes directly
        InputImage image = InputImage.fromByteArray(nv21, w, h , rotate, ImageFormat.NV21);
        Checks.checkNotNullExpressionValue(image, "fromByteArray(...)");
        boolean swapXy = rotate%180!=0;
        // Same swap as scanBitmap, based on the raw frame's w and h.
        int dw = swapXy ? h : w;
        int dh = swapXy ? w : h;
        Task task = this.scanner.process(image);

        BarcodeResultMapper mlkitCallback = new BarcodeResultMapper(cb, this, dw, dh);
        CallbackDispatcher listener = new CallbackDispatcher(mlkitCallback, 3);
        Task result = task.addOnSuccessListener(listener);

        result.addOnFailureListener(new CallbackDispatcher(cb, 4));
    }

    @Override
    public void close() {
        // Any exception from close is swallowed, including a NullPointerException when no scanner
        // was assigned.
        try { scanner.close(); } catch (Throwable ignore) {}
    }

}
