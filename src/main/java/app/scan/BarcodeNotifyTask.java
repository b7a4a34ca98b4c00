/*
 * Runnable that reports one scanned barcode text through its owner: kind 0 passes the text to the
 * owner's callback, and any other kind shows a toast on the owner's context calling the barcode
 * unusable.
 */
package app.scan;

import app.camera.util.CameraUiUtils;

public final class BarcodeNotifyTask implements Runnable {
    public final int kind;
    public final BarcodeScanProcessor owner;
    public final String text;

    public BarcodeNotifyTask(BarcodeScanProcessor owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.callback.onCodeFound(this.text);
                return;
            default:
                CameraUiUtils.showToast(this.owner.context, "不可用的条码（" + this.text + "）", false);
                return;
        }
    }
}
