/*
 * Runs recurring and one-shot checks for UsbCameraFragment on its mainHandler, with kind choosing
 * the check. Kinds 1, 2 and 6 always post the same instance again, while kinds 0, 5, 7 and the
 * default repost only while their condition holds. Each instance thus works as a polling loop that
 * ends when it returns without posting or is removed from the handler; kinds 3 and 4 run once. The
 * checks read shared fragment state such as cameraOpened, usbConnecting, the frame counters
 * currentSeq and lastFormat, and lastFrameTime, and they report stalls to onWatchdogStall.
 */
package app.galneto;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import app.camera.ErrorNotice;
import intrinsics.Checks;
import app.analytics.Analytics;
import app.collections.CollectionUtils;
import app.crash.Logger;
import result.ErrorResult;
import app.lang.LogField;
import app.usb.UsbOpenTracker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Periodic and one-shot checks on the camera fragment; {@code kind} selects the check. */
public final class UsbCameraWatchdog implements Runnable {
    public final int kind;
    public final UsbCameraFragment fragment;

    public UsbCameraWatchdog(UsbCameraFragment usbCameraFragment, int i) {
        this.kind = i;
        this.fragment = usbCameraFragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    // The check runs first; the finally block then reposts every 1000 ms while
                    // recordStopPending is set, even when the check throws.
                    UsbCameraFragment.checkBuiltInFrameStall(this.fragment);
                    return;
                } finally {
                    UsbCameraFragment usbCameraFragment = this.fragment;
                    if (usbCameraFragment.recordStopPending) {
                        usbCameraFragment.mainHandler.postDelayed(this, 1000);
                    }
                }
            case 1:
                UsbCameraFragment usbCameraFragment2 = this.fragment;
                // Updates the clock once per second; nothing here stops it, so it repeats until
                // this Runnable is removed from mainHandler.
                usbCameraFragment2.updateClock();
                usbCameraFragment2.mainHandler.postDelayed(this, 1000);
                return;
            case 2:
                // The refresh is skipped in usbConnecting, but the 3000 ms poll keeps running so it
                // resumes when the mode changes.
                if (!this.fragment.usbConnecting) {
                    this.fragment.refreshUsbDevice();
                }
                this.fragment.mainHandler.postDelayed(this, 3000);
                return;
            case 3:
                // No frame at all since the camera opened.
                UsbCameraFragment zeroFrameTarget = this.fragment;
                // Runs only in USB mode with a bound layout and an open camera; the stall is
                // reported with a frame count of 0, and nothing is reposted.
                if (zeroFrameTarget.binding != null && zeroFrameTarget.cameraOpened && this.fragment.cameraMode == ConnectionMode.USB && this.fragment.currentSeq - this.fragment.lastFormat == 0) {
                    zeroFrameTarget.onWatchdogStall(0, "早期零帧看门狗 " + zeroFrameTarget.messageText + "（" + zeroFrameTarget.previewWidth + "x" + zeroFrameTarget.previewHeight + "）");
                }
                return;
            case 4:
                // Frames counted since lastFormat. Fewer than 3 counts as a stall and passes the
                // count along; for example, 2 frames reports onWatchdogStall(2, ...).
                int i = this.fragment.currentSeq - this.fragment.lastFormat;
                UsbCameraFragment usbCameraFragment3 = this.fragment;
                if (usbCameraFragment3.binding != null && usbCameraFragment3.cameraOpened && this.fragment.cameraMode == ConnectionMode.USB) {
                    if (i < 3) {
                        UsbCameraFragment usbCameraFragment4 = this.fragment;
                        usbCameraFragment4.onWatchdogStall(i, "首帧看门狗 " + this.fragment.messageText + "（" + this.fragment.previewWidth + "x" + this.fragment.previewHeight + "）");
                        return;
                    }
                    UsbCameraFragment usbCameraFragment5 = this.fragment;
                    // With 3 or more frames, the only action is a log line for recovery stage 1 or
                    // for stage 2 and above; stage 0 returns silently, and nothing is reposted.
                    if (usbCameraFragment5.recoveryStage == 1) {
                        Logger.debug("CAM", "UsbCameraFragment.watchdog", "native 默认档出帧正常，本会话保持 forceDefaultSize 模式");
                        return;
                    } else if (usbCameraFragment5.recoveryStage >= 2) {
                        Logger.debug("CAM", "UsbCameraFragment.watchdog", "720P 低带宽模式已稳定出帧，本会话保持；如需高清请手动切换分辨率");
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 5:
                UsbCameraFragment usbCameraFragment6 = this.fragment;
                if (usbCameraFragment6.binding == null || !usbCameraFragment6.cameraOpened || this.fragment.cameraMode != ConnectionMode.USB || !this.fragment.healthy) {
                    return;
                }
                long j = 9223372036854775807L;
                // A lastFrameTime of 0 means no frame has arrived yet, so the gap stays at
                // Long.MAX_VALUE and the stall fires at once.
                if (this.fragment.lastFrameTime != 0) {
                    j = SystemClock.elapsedRealtime() - this.fragment.lastFrameTime;
                }
                // Frames are fresh, so the next check is set for the moment 3500 ms will have
                // passed since the last frame; for example, a frame 1200 ms ago gives a repost in
                // 2300 ms.
                if (j < 3500) {
                    // While recording, fresh frames cancel a pending stall recovery by clearing
                    // pendingStallReason.
                    if (this.fragment.isRecording.get()) {
                        UsbCameraFragment usbCameraFragment7 = this.fragment;
                        if (usbCameraFragment7.pendingStallReason != null) {
                            usbCameraFragment7.pendingStallReason = null;
                            Logger.debug("CAM", "UsbCameraFragment.watchdog", "录制中帧已恢复，作废挂起的死流恢复");
                        }
                    }
                    this.fragment.mainHandler.postDelayed(this, 3500 - j);
                    return;
                }
                // After 3500 ms or more without a frame, the stall is reported and the poll stops.
                this.fragment.onWatchdogStall(0, "会话中帧心跳中断（距最后帧=" + j + "ms，" + this.fragment.previewWidth + "x" + this.fragment.previewHeight + "）");
                return;
            case 6:
                UsbCameraFragment usbCameraFragment8 = this.fragment;
                // Whole seconds since recordStartTime are split into minutes and seconds: 125 s
                // gives 02:05, and minutes above 99 simply print more digits.
                long currentTimeMillis = (System.currentTimeMillis() - usbCameraFragment8.recordStartTime) / 1000;
                long j2 = currentTimeMillis / 60;
                long j3 = currentTimeMillis % 60;
                usbCameraFragment8.updateStatusText(String.format("%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(j2), Long.valueOf(j3)}, 2)));
                // Posted every 500 ms, which is twice per displayed second.
                usbCameraFragment8.mainHandler.postDelayed(this, 500);
                return;
            case 7:
                UsbCameraFragment usbCameraFragment9 = this.fragment;
                if (usbCameraFragment9.binding == null || usbCameraFragment9.cameraMode == ConnectionMode.BUILTIN) {
                    return;
                }
                UsbCameraFragment usbCameraFragment10 = this.fragment;
                // A failed read of the engine state counts as not open.
                Object engineState;
                try {
                    engineState = usbCameraFragment10.engine.cameraOpened;
                } catch (Throwable e) {
                    engineState = new ErrorResult(e);
                }
                Boolean notOpen = Boolean.FALSE;
                // A failed read becomes false; otherwise the value read is used as the engine's
                // open flag.
                Boolean engineOpenState = (Boolean) (engineState instanceof ErrorResult ? notOpen : engineState);
                boolean engineOpen = engineOpenState;
                // Any of these five signals means the device is still being opened or released, so
                // the reopen waits.
                if (this.fragment.cameraOpened || this.fragment.usbConnecting || UsbOpenTracker.isOpenInFlight() || engineOpen || this.fragment.usbCleanupPending) {
                    UsbCameraFragment usbCameraFragment11 = this.fragment;
                    String str = "等待底层释放/打开完成 #" + usbCameraFragment11.postRetryCount + " cameraOpened=" + usbCameraFragment11.cameraOpened + " connecting=" + this.fragment.usbConnecting + " usbOpenInFlight=" + UsbCameraFragment.usbOpenInFlight + " engineOpen=" + engineOpen + " cleanup=" + this.fragment.usbCleanupPending + " pendingReopen=" + this.fragment.reopenPending;
                    Analytics.track(
                            new LogField("round", this.fragment.postRetryCount),
                            new LogField("cameraOpened", this.fragment.cameraOpened),
                            new LogField("connecting", this.fragment.usbConnecting),
                            new LogField("usbOpenInFlight", UsbCameraFragment.usbOpenInFlight),
                            new LogField("engineOpen", engineOpenState),
                            new LogField("usbCleanupPending", this.fragment.usbCleanupPending),
                            new LogField("pendingReopen", this.fragment.reopenPending));
                    File logFile = Logger.logFile;
                    Checks.checkNotNullParameter(str, "msg");
                    UsbCameraFragment usbCameraFragment12 = this.fragment;
                    // The first 20 rounds retry every 1500 ms, about 30 seconds in all; after
                    // that, the poll slows to every 3000 ms and keeps going.
                    if (usbCameraFragment12.postRetryCount < 20) {
                        usbCameraFragment12.postRetryCount++;
                        usbCameraFragment12.mainHandler.postDelayed(this, 1500);
                        return;
                    } else {
                        // audioEnabled acts as a once-only flag here: the replug toast shows on
                        // the first slow round, and a successful reopen clears the flag again.
                        if (!usbCameraFragment12.audioEnabled) {
                            this.fragment.audioEnabled = true;
                            this.fragment.showToast(1, "摄像头长时间无响应，请拔插 USB 摄像头后重试");
                        }
                        this.fragment.mainHandler.postDelayed(this, 3000);
                        return;
                    }
                } else {
                    // Reopens only when a device is listed and reopenPending is set. The counters are
                    // reset first, so a later wait starts again from round 0.
                    UsbDevice device = (UsbDevice) CollectionUtils.firstOrNull(this.fragment.engine.getDeviceList());
                    if (device != null && this.fragment.reopenPending) {
                        File logFile = Logger.logFile;
                        this.fragment.postRetryCount = 0;
                        this.fragment.audioEnabled = false;
                        this.fragment.reopenPending = false;
                        this.fragment.openUsbDevice(device);
                    }
                    return;
                }
            default:
                UsbCameraFragment usbCameraFragment13 = this.fragment;
                // Runs only while builtInActive is set, the binding exists, the camera is not
                // opened and usbConnecting is off.
                if (usbCameraFragment13.binding != null && !usbCameraFragment13.cameraOpened && !this.fragment.usbConnecting && this.fragment.builtInActive) {
                    List list = this.fragment.engine.getDeviceList();
                    // With no device listed, the check waits up to 2 more rounds of 3000 ms, then
                    // stops polling and leaves the replug prompt shown.
                    if (list.isEmpty()) {
                        if (this.fragment.retryCount < 2) {
                            this.fragment.retryCount++;
                            Logger.debug("CAM", "UsbCameraFragment.softReset", "兜底等待设备重新枚举 round=" + this.fragment.retryCount);
                            this.fragment.mainHandler.postDelayed(this, 3000);
                            return;
                        }
                        Logger.debug("CAM", "UsbCameraFragment.softReset", "复位后等待 2 轮仍无设备，保持请拔插提示");
                        return;
                    }
                    Logger.debug("CAM", "UsbCameraFragment.softReset", "复位后未自动重连，主动 releaseForReopen 重建 device=" + ((UsbDevice) CollectionUtils.first(list)).getDeviceName());
                    // Clearing builtInActive and removing this Runnable's pending posts stops this
                    // check before the rebuild is handed to backgroundExecutor.
                    this.fragment.builtInActive = false;
                    this.fragment.mainHandler.removeCallbacks(this);
                    UsbCameraFragment usbCameraFragment14 = this.fragment;
                    usbCameraFragment14.backgroundExecutor.execute(new ErrorNotice(14, this, usbCameraFragment14));
                    return;
                }
                return;
        }
    }
}
