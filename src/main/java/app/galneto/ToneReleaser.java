/*
 * Runnable that releases a ToneGenerator when it runs. Mode 0 calls release directly and lets any
 * exception propagate. All other modes catch and discard exceptions from release, so a failed
 * release cannot crash the thread running the task.
 */
package app.galneto;

import android.media.ToneGenerator;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

public final class ToneReleaser implements Runnable {
    public final ToneGenerator generator;
    public final int mode;

    public ToneReleaser(ToneGenerator toneGenerator, int i) {
        this.mode = i;
        this.generator = toneGenerator;
    }

    @Override
    public final void run() {
        ToneGenerator toneGenerator = this.generator;
        switch (this.mode) {
            case 0:
                int i = BuiltInCameraActivity.initMarker;
                toneGenerator.release();
                return;
            case 1:
                try {
                    toneGenerator.release();
                    return;
                } catch (Throwable unused) {
                    return;
                }
            default:
                try {
                    toneGenerator.release();
                    return;
                } catch (Throwable unused2) {
                    return;
                }
        }
    }
}
