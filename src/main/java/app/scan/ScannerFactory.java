/*
 * Builds a new ML Kit BarcodeScanner client on each call, restricted to CODE_128 alone or to
 * CODE_128 plus QR. MlkitBarcodeScanner.setCode128Only calls it whenever the flag actually
 * changes. The caller receives the client and is responsible for closing it.
 */
package app.scan;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;

import intrinsics.Checks;

/**
 * Create an MLKit BarcodeScanner for CODE_128, plus QR codes unless code128Only is set.
 */
public final class ScannerFactory {

    /**
     * The two branches differ only in the format list passed to setBarcodeFormats. Limiting the
     * formats means ML Kit reports only those types.
     */
    public static final BarcodeScanner createScanner(boolean code128Only) {
         if (code128Only) {
            BarcodeScanner barcodeScanner = BarcodeScanning.getClient(
                    new BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(
                                    Barcode.FORMAT_CODE_128
                            )
                            .build());
            Checks.checkNotNull(barcodeScanner);
            return barcodeScanner;
        } else{
            BarcodeScanner barcodeScanner = BarcodeScanning.getClient(
                    new BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(
                                    Barcode.FORMAT_CODE_128
                                    ,Barcode.FORMAT_QR_CODE
                            )
                            .build());
            Checks.checkNotNull(barcodeScanner);
            return barcodeScanner;
        }
    }
}
