/*
 * Drives the countdown by reposting itself. Each run reads and decrements the shared counter in
 * arg, and the final run stops recording and lets scanning resume.
 */
package future;

import android.view.View;

import app.galneto.UsbCameraFragment;
import app.scan.BarcodeScanProcessor;

/**
 * Kind 2 (the only kind built, by ScanAndAuthHandler when the order being recorded is scanned
 * again with original_stop_delay_sec above 0): counts the seconds down on the fragment's main
 * handler, one hint per second, then stops the recording and lets scanning resume. The fragment
 * keeps the task in pendingStopTask; closing is true while the countdown runs.
 */
public final class StopDelayTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public StopDelayTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        UsbCameraFragment fragment = (UsbCameraFragment) target;
        g3.l_2 secondsLeft = (g3.l_2) arg;
        // Example: with a at 3, the hints show 3, 2 and 1 a second apart, and the fourth run, one
        // second after the last hint, finds 0 and takes the stop path.
        if (secondsLeft.a > 0) {
            fragment.showHint(secondsLeft.a + "秒后结束录制");
            secondsLeft.a--;
            fragment.mainHandler.postDelayed(this, 1000L);
            return;
        }
        // Cleared first, so the fragment no longer sees a pending stop while the rest of this run
        // executes.
        fragment.pendingStopTask = null;
        fragment.closing = false;
        // The record click handler is invoked only if recording is still on, so a recording that
        // already ended is left alone.
        if (fragment.isRecording.get()) {
            fragment.handleRecordClick(null);
        }
        // The overlay is shown again only while the view binding exists and the scan-frame
        // setting, which defaults to true, is on.
        if (fragment.binding != null && fragment.requireContext().getApplicationContext()
                .getSharedPreferences("galneto_settings", 0).getBoolean("show_scan_frame", true)) {
            fragment.binding.scanOverlay.setVisibility(View.VISIBLE);
        }
        BarcodeScanProcessor processor = fragment.barcodeScanner;
        if (processor != null) {
            processor.setPaused(false);
        }
    }
}
