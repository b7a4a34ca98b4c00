/*
 * Runnable posted for UsbCameraFragment, whose kind picks one of three branches. Kind 0 clears
 * busy, unpauses the barcode scanner, starts recording for the current camera mode and schedules
 * UsbCameraTask 17 for 2000 ms later. Kind 1 starts built-in recording with the message. Any other
 * kind calls onWatchdogStall only when the fragment is bound, not recording, has its camera open
 * and is in USB mode.
 */
package app.galneto;

import app.scan.BarcodeScanProcessor;

/**
 * UsbCameraFragment 的投递任务：kind=0 恢复扫码并按相机模式开始录制，kind=1 开始内置相机录制，
 * 其余在录制结束后补做处理。
 */
public final class CameraTask implements Runnable {

    /** 分支种类标识。 */
    public final int kind;

    /** 当前 Fragment 引用。 */
    public final UsbCameraFragment fragment;

    /** 捕获的字符串参数。 */
    public final String message;

    /**
     * @param fragment 当前 Fragment 引用
     * @param message  捕获的字符串参数
     * @param kind     分支种类标识
     */
    public CameraTask(UsbCameraFragment fragment, String message, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                UsbCameraFragment fragment = this.fragment;
                String str = this.message;
                fragment.busy = false;
                BarcodeScanProcessor barcodeScanProcessor = fragment.barcodeScanner;
                if (barcodeScanProcessor != null) {
                    barcodeScanProcessor.paused = false;
                }
                // Ordinal 1 goes to startUsbRecording with false and ordinal 2 to
                // startBuiltInRecording; any other ordinal starts no recording, yet the delayed
                // follow-up below is still posted.
                int iOrdinal = fragment.cameraMode.ordinal();
                if (iOrdinal == 1) {
                    UsbCameraFragment.startUsbRecording(fragment, str, false);
                } else if (iOrdinal == 2) {
                    fragment.startBuiltInRecording(str);
                }
                fragment.mainHandler.postDelayed(new UsbCameraTask(fragment, 17), 2000);
                return;
            }
            case 1: {
                this.fragment.startBuiltInRecording(this.message);
                return;
            }
            default: {
                UsbCameraFragment fragment = this.fragment;
                String message = this.message;
                // All four conditions must hold; if any fails, the task returns without acting, so
                // the deferred stall handling is dropped rather than retried.
                if (fragment.binding != null && !fragment.isRecording.get() && fragment.cameraOpened && fragment.cameraMode == ConnectionMode.USB) {
                    fragment.onWatchdogStall(0, message + "（录制收敛后补做）");
                    return;
                }
                return;
            }
        }
    }
}
