// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning, whose native decoder does not
// load under Robolectric: its clients decode each InputImage with ZXing (barcode.ZxingDecoder) on a
// worker thread and complete a Play services Task, whose listeners then run on the main looper.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import barcode.ZxingDecoder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BarcodeScanning {

    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new Client(options.formats);
    }

    private static final class Client implements BarcodeScanner {
        private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "mlkit-barcode");
            t.setDaemon(true);
            return t;
        });
        private volatile boolean closed;

        /**
         * Only the Code 128 and QR code flags are turned into ZXing formats, and every other
         * format flag is ignored, whereas ML Kit itself detects many more barcode formats.
         */
        Client(int mlkitFormats) {
            if ((mlkitFormats & Barcode.FORMAT_CODE_128) != 0) formats.add(BarcodeFormat.CODE_128);
            if ((mlkitFormats & Barcode.FORMAT_QR_CODE) != 0) formats.add(BarcodeFormat.QR_CODE);
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            if (!closed) {
                TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
                try {
                    worker.execute(() -> {
                        try {
                            result.setResult(detect(image));
                        } catch (Exception e) {
                            result.setException(e);
                        }
                    });
                    return result.getTask();
                } catch (RejectedExecutionException e) {
                    // closed meanwhile
                }
            }
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }

        @Override
        public void close() {
            closed = true;
            worker.shutdown();
        }

        /** Box and corners are in the upright image, i.e. after turning by the image's rotation. */
        private List<Barcode> detect(InputImage image) {
            int w = image.getWidth();
            int h = image.getHeight();
            int rotation = image.getRotationDegrees();
            byte[] y;
            Bitmap bitmap = image.getBitmapInternal();
            if (bitmap != null) {
                y = ZxingDecoder.lumaOf(bitmap);
            } else {
                // NV21 and YV12 both start with the w x h Y plane.
                ByteBuffer data = image.getByteBuffer().duplicate();
                data.rewind();
                y = new byte[w * h];
                data.get(y);
            }
            boolean turned = rotation % 180 != 0;
            ZxingDecoder.Hit hit = ZxingDecoder.decode(ZxingDecoder.upright(y, w, w, h, rotation),
                    turned ? h : w, turned ? w : h, formats);
            // At most one code comes back per image here, unlike ML Kit, which returns every
            // barcode it finds in the image.
            List<Barcode> barcodes = new ArrayList<>();
            if (hit != null) {
                int format = hit.format == BarcodeFormat.QR_CODE ? Barcode.FORMAT_QR_CODE
                        : hit.format == BarcodeFormat.CODE_128 ? Barcode.FORMAT_CODE_128 : Barcode.FORMAT_UNKNOWN;
                barcodes.add(new Barcode(hit.text, format, hit.corners));
            }
            return barcodes;
        }
    }
}
