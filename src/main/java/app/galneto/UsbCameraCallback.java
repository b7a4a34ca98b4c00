/*
 * Connects UsbCameraFragment to activity results, USB frames and window insets. With kind 0,
 * onActivityResult posts UsbCameraTask 12 after 200 ms when field a of the result is -1 and the
 * fragment is attached and bound. With any other kind, it treats the result as the camera
 * permission grant and either opens the camera or shows a toast and restores the bottom nav.
 * handleUsbFrame advances the frame sequence and copies each frame into FrameCaptureBuffer. It
 * marks the stream healthy, keeps a reset timer alive and, in USB mode, feeds the barcode scanner
 * behind motion and rate gates. onApplyWindowInsets pads the root view below the status bar.
 */
package app.galneto;

import android.os.SystemClock;
import android.view.View;

import java.io.File;

import app.crash.Logger;
import app.camera.FileNameFormatter;
import app.server.FrameCaptureBuffer;
import app.scan.BarcodeScanProcessor;
import app.databinding.CameraLayoutBinding;
import text.StringFormatter;
import logging.LogHolder;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * UsbCameraFragment 的回调：kind=0 处理激活返回结果，其余处理相机权限结果；
 * 另含 USB 帧处理与窗口 insets 处理。
 */
public final class UsbCameraCallback implements ActivityResultCallback<Object>, OnApplyWindowInsetsListener {

    /** 分支种类标识。 */
    public final int kind;

    /** 当前 Fragment 引用。 */
    public final UsbCameraFragment fragment;

    /**
     * @param fragment 当前 Fragment 引用
     * @param kind     分支种类标识
     */
    public UsbCameraCallback(UsbCameraFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (kind) {
            case 0: {
                UsbCameraFragment fragment = this.fragment;
                b.a_2 res = (b.a_2) obj;
                // The isAdded and binding checks keep the follow-up from being posted to a
                // detached fragment or one without a view.
                if (res.a == -1 && fragment.isAdded() && fragment.binding != null) {
                    Logger.d("AUTH", "UsbCameraFragment.authLauncher", "激活成功返回，自动继续连接");
                    // lastProbeMillis is zeroed before UsbCameraTask 12 is posted, so that task
                    // sees no earlier probe time.
                    fragment.lastProbeMillis = 0;
                    fragment.mainHandler.postDelayed(new UsbCameraTask(fragment, 12), 200);
                }
                return;
            }
            default: {
                // Unboxing needs a non-null Boolean; a null result would throw
                // NullPointerException here.
                Boolean boolean1 = (Boolean) obj;
                boolean booleanValue = boolean1.booleanValue();
                UsbCameraFragment fragment = this.fragment;
                if (booleanValue) {
                    fragment.openCamera();
                } else {
                    fragment.showToast(0, "未获得相机权限，无法打开手机相机");
                    fragment.restoreBottomNav();
                }
                return;
            }
        }
    }

    /** 处理一帧 USB 画面：更新健康状态、输出诊断并按需送入扫码。 */
    public void handleUsbFrame(byte[] nv21, int width, int height) {
        UsbCameraFragment fragment = this.fragment;
        fragment.currentSeq++;
        // elapsedRealtime is monotonic, so frame timing is not affected by wall-clock changes,
        // unlike the currentTimeMillis values used for scan gating below.
        fragment.lastFrameTime = SystemClock.elapsedRealtime();
        FrameCaptureBuffer.INSTANCE.write(nv21, width, height, 0);
        // Healthy is set only once per unhealthy period, when at least three frames have passed
        // since lastFormat; e.g. lastFormat 10 triggers at sequence 13. Then the pending clear and
        // hide callbacks are cancelled and UsbCameraTask 25 is posted.
        if (!fragment.healthy && fragment.currentSeq - fragment.lastFormat >= 3) {
            fragment.healthy = true;
            fragment.mainHandler.removeCallbacks(fragment.clearMessageRunnable);
            fragment.mainHandler.removeCallbacks(fragment.hideMessageRunnable);
            fragment.mainHandler.post(new UsbCameraTask(fragment, 25));
            // The posted state update carries the capturing value read at this moment on the frame
            // callback.
            if (fragment.usbConnecting && fragment.binding != null) {
                boolean z = fragment.capturing;
                fragment.mainHandler.post(new StateUpdateTask(fragment, z, 1));
            }
        }
        if (fragment.healthy) {
            // Removing and then re-posting resetRunnable makes it a watchdog: it only runs if no
            // frame arrives for 3500 ms while the stream is healthy.
            fragment.mainHandler.removeCallbacks(fragment.resetRunnable);
            fragment.mainHandler.postDelayed(fragment.resetRunnable, 3500);
        }
        // Frame diagnostics cover sequences up to 5 and then every 50th, e.g. 50, 100 and 150,
        // which keeps the log sparse at full frame rate.
        if (fragment.currentSeq <= 5 || fragment.currentSeq % 50 == 0) {
            int i = fragment.currentSeq;
            int i2 = width;
            int i3 = height;
            int length = nv21.length;
            ConnectionMode cameraType = fragment.cameraMode;
            StringBuilder sb = StringFormatter.appendInts("frame#", i, " w=", i2, " h=");
            FileNameFormatter.append(sb, i3, " size=", length, " mode=");
            String sb2 = sb.append(cameraType).toString();
            U2.p_2.u0(new T2.b_2("count", Integer.valueOf(fragment.currentSeq)), new T2.b_2("width", Integer.valueOf(width)), new T2.b_2("height", Integer.valueOf(height)));
            File file = Logger.file;
        }
        if (fragment.cameraMode == ConnectionMode.USB) {
            BarcodeScanProcessor barcodeScanProcessor = fragment.barcodeScanner;
            if (barcodeScanProcessor != null) {
                // scanFramesSeen counts frames reaching the scanner, and scanFramesSubmitted counts
                // frames actually submitted.
                fragment.scanFramesSeen++;
                // Scanning runs only when checkCameraReady returns false; when it returns true,
                // the frame is counted but not scanned, and the else branch logs this at most
                // every 3000 ms while recording.
                if (!fragment.checkCameraReady()) {
                    long now = System.currentTimeMillis();
                    boolean gate = false;
                    try {
                        barcodeScanProcessor.detectSceneMotion(nv21, width, height);
                        boolean stillScene = barcodeScanProcessor.sceneDetector.stopped;
                        // A still scene is passed to shouldScan at most once per 1000 ms through
                        // lastSceneCheckMillis, e.g. with checks at 0 and 999 ms only the first
                        // asks; a moving scene asks on every frame.
                        if (stillScene) {
                            if (now - fragment.lastSceneCheckMillis >= 1000) {
                                fragment.lastSceneCheckMillis = now;
                                gate = barcodeScanProcessor.shouldScan(now);
                            }
                        } else {
                            gate = barcodeScanProcessor.shouldScan(now);
                        }
                        if (gate) {
                            fragment.scanFramesSubmitted++;
                            // The flag passed is the inverse of show_scan_frame in
                            // galneto_settings, which defaults to true, so by default false is
                            // sent; the preference is read again for each submitted frame.
                            barcodeScanProcessor.scanNv21(nv21, width, height, 0, null, !fragment.requireContext().getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("show_scan_frame", true), "USB", 0L);
                        }
                        // lastScanDiagMillis holds the time of the last diagnostic line, which limits
                        // logging to once per 3000 ms while recording.
                        if (fragment.isRecording.get() && now - fragment.lastScanDiagMillis >= 3000) {
                            fragment.lastScanDiagMillis = now;
                            Logger.d("SCAN", "UsbCameraFragment.scanDiag", "录制中扫码链路 frames=" + fragment.scanFramesSeen + " submitted=" + fragment.scanFramesSubmitted + " static=" + stillScene + " gate=" + gate + " " + barcodeScanProcessor.debugStatus());
                        }
                    } catch (Throwable th) {
                        String simpleName = th.getClass().getSimpleName();
                        String summary = LogHolder.describe(th);
                        long j = fragment.scanFramesSeen;
                        long j2 = fragment.scanFramesSubmitted;
                        Logger.d("SCAN", "UsbCameraFragment.handleUsbFrame", StringFormatter.appendStrings("扫码链路异常：", simpleName, ": ", summary, " frames=").append(j).append(" submitted=").append(j2).toString());
                    }
                } else if (fragment.isRecording.get() && System.currentTimeMillis() - fragment.lastScanDiagMillis >= 3000) {
                    fragment.lastScanDiagMillis = System.currentTimeMillis();
                    Logger.d("SCAN", "UsbCameraFragment.scanDiag", "录制中扫码链路被授权拦截 frames=" + fragment.scanFramesSeen);
                }
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View _ignored, WindowInsetsCompat window) {
        // Six dp are converted to pixels, e.g. density 2.75 gives 16.5, truncated to 16. This is
        // added to the status bar top inset as top padding, while the left, right and bottom
        // padding are kept.
        int i = (int) (6 * fragment.getResources().getDisplayMetrics().density);
        int i2 = window.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        CameraLayoutBinding cameraLayoutBinding = fragment.binding;
        View view2 = cameraLayoutBinding.root;
        view2.setPadding(view2.getPaddingLeft(), i2 + i, view2.getPaddingRight(), view2.getPaddingBottom());
        // The insets are returned as received, without being consumed.
        return window;
    }
}
