/*
 * Runs one deferred camera action on a UsbCameraFragment, picked by an integer id given at
 * construction, so callers can post many different steps to the fragment's mainHandler through one
 * Runnable type. Branches read and write the fragment's shared fields, mainly binding, cameraMode,
 * cameraOpened, usbConnecting, isRecording and the preview size. Many branches check binding
 * first, so they do nothing once the view binding is gone. Connection branches use
 * engine.getUsbDevices() and openUsbDevice, recording branches call the fragment's start and stop
 * methods, and the connect-timeout branch schedules a delayed ErrorNotice retry. State may change
 * between posting and running, so branches recheck their preconditions when they run.
 */
package app.galneto;

import android.content.Context;
import android.content.Intent;
import android.view.ViewPropertyAnimator;

import app.camera.ErrorNotice;
import app.camera.FileNameFormatter;
import app.camera.MainThreadTask;
import app.camera.util.CameraUiUtils;
import app.crash.Logger;
import app.express.ExpressRepository;
import app.imageanalysis.CameraUseCases;
import app.imageanalysis.CloseUtils;
import app.imageanalysis.SizeSupplier;
import app.perf.stats.LatencyStats;
import app.scan.BarcodeScanProcessor;

import app.databinding.CameraLayoutBinding;
import result.ErrorResult;
import app.common.LogField;
import result.ResultChecker;
import result.SuccessResult;
import app.analytics.Analytics;
import app.collections.CollectionUtils;
import app.output.FileSource;
import androidx.core.content.ContextCompat;
import text.StringFormatter;
import state.ConnectGuard;

import com.miriza.sellerhelper.service.CameraKeepAliveService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/** Runs one of the fragment's deferred camera tasks, chosen by {@code taskId}. */
public final class UsbCameraTask implements Runnable {
    /**
     * Selects the branch in run(). Ids 0 to 28 have their own cases, and any other value runs the
     * fullscreen check in the default branch.
     */
    public final int taskId;
    /**
     * All state that run() reads and changes lives on this fragment; the task holds nothing of its
     * own besides the id.
     */
    public final UsbCameraFragment fragment;

    public UsbCameraTask(UsbCameraFragment fragment, int taskId) {
        this.taskId = taskId;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Guards run before state changes, so a case whose guard fails leaves the fragment
        // untouched. Case 4 is the exception: it zeroes stableCheckCount before its check.
        switch (this.taskId) {
            case 0:
                this.fragment.showToast(1, "\u7a7a\u95f4\u4e0d\u8db3\uff0c\u5220\u9664\u65e7\u89c6\u9891");
                return;
            case 1:
                UsbCameraFragment usbCameraFragment = this.fragment;
                // Reconnect only when binding exists, reopenPending is set, the camera is closed,
                // usbConnecting is off and ConnectGuard is not blocking.
                if (!(usbCameraFragment.binding == null || !usbCameraFragment.reopenPending || usbCameraFragment.cameraOpened || usbCameraFragment.usbConnecting || ConnectGuard.isBlocked())) {
                    // In built-in mode a USB reopen no longer applies, so the pending flag is
                    // dropped without reconnecting.
                    if (usbCameraFragment.cameraMode == ConnectionMode.BUILTIN) {
                        usbCameraFragment.reopenPending = false;
                        return;
                    }
                    List<android.hardware.usb.UsbDevice> list = usbCameraFragment.engine.getUsbDevices();
                    // With no USB device listed, the reopen is abandoned and the connect state and
                    // idle UI are refreshed.
                    if (list.isEmpty()) {
                        usbCameraFragment.reopenPending = false;
                        usbCameraFragment.refreshConnectState();
                        usbCameraFragment.showIdleState();
                        return;
                    }
                    // Cancels any pending frameRunnable before opening the first listed device.
                    // reopenPending stays set on this path, unlike on the two early exits.
                    usbCameraFragment.mainHandler.removeCallbacks(usbCameraFragment.frameRunnable);
                    String ms = "\u5ef6\u8fdf\u91cd\u8fde preview=" + usbCameraFragment.previewWidth + "x" + usbCameraFragment.previewHeight;
                    Analytics.track(new LogField("previewWidth", usbCameraFragment.previewWidth), new LogField("previewHeight", usbCameraFragment.previewHeight));
                    usbCameraFragment.openUsbDevice(CollectionUtils.first(list));
                    return;
                }
                return;
            case 2:
                UsbCameraFragment usbCameraFragment2 = this.fragment;
                if (!(usbCameraFragment2.binding == null || !usbCameraFragment2.cameraOpened)) {
                    // A currentSeq below 3, for example 2, is passed to onWatchdogStall together
                    // with a reason string. From 3 up the stream is treated as alive and is only
                    // logged.
                    if (usbCameraFragment2.currentSeq < 3) {
                        String reason = "\u56de\u524d\u53f0\u540e USB \u6d41\u5df2\u6b7b cameraOpened=" + usbCameraFragment2.cameraOpened;
                        usbCameraFragment2.onWatchdogStall(usbCameraFragment2.currentSeq, reason);
                        return;
                    }
                    // recoveryStage 1 and stage 2 or above log different notes; stage 0 or below
                    // logs nothing here. In every case the frame count is then tracked.
                    int i = usbCameraFragment2.recoveryStage;
                    if (i == 1) {
                        String msg = "native \u9ed8\u8ba4\u6863\u51fa\u5e27\u6b63\u5e38\uff0c\u672c\u4f1a\u8bdd\u4fdd\u6301 forceDefaultSize \u6a21\u5f0f";
                        Logger.debug("CAM", "UsbCameraFragment.watchdog", msg);
                    } else if (i >= 2) {
                        String msg = "720P \u4f4e\u5e26\u5bbd\u6a21\u5f0f\u5df2\u7a33\u5b9a\u51fa\u5e27\uff0c\u672c\u4f1a\u8bdd\u4fdd\u6301\uff1b\u5982\u9700\u9ad8\u6e05\u8bf7\u624b\u52a8\u5207\u6362\u5206\u8fa8\u7387";
                        Logger.debug("CAM", "UsbCameraFragment.watchdog", msg);
                    }
                    String msg = StringFormatter.format("USB \u6d41\u5b58\u6d3b\uff08", usbCameraFragment2.currentSeq, " \u5e27\uff09\uff0c\u9884\u89c8\u6b63\u5e38");
                    Analytics.track(new LogField("frameCount", usbCameraFragment2.currentSeq));
                    return;
                }
                return;
            case 3:
                UsbCameraFragment usbCameraFragment3 = this.fragment;
                // Retries an open only while no camera is open, the mode is not BUILTIN and
                // builtInActive is false.
                if (usbCameraFragment3.binding != null && !usbCameraFragment3.cameraOpened && usbCameraFragment3.cameraMode != ConnectionMode.BUILTIN && !usbCameraFragment3.builtInActive) {
                    List<android.hardware.usb.UsbDevice> list2 = usbCameraFragment3.engine.getUsbDevices();
                    // With no device listed the retry ends silently and leaves all flags as they
                    // were.
                    if (!list2.isEmpty()) {
                        String ms2 = StringFormatter.format("\u5360\u7528\u91cd\u8bd5\u53d1\u8d77 device=", CollectionUtils.first(list2).getDeviceName());
                        usbCameraFragment3.openUsbDevice(CollectionUtils.first(list2));
                        return;
                    }
                    return;
                }
                return;
            case 4:
                UsbCameraFragment usbCameraFragment4 = this.fragment;
                // stableCheckCount is zeroed even when binding is null, so the count restarts
                // whichever way the branch exits.
                usbCameraFragment4.stableCheckCount = 0;
                if (usbCameraFragment4.binding != null) {
                    // Any of opened, usbConnecting or USB mode counts as the camera being in use,
                    // and the current settings are kept.
                    if (usbCameraFragment4.cameraOpened || usbCameraFragment4.usbConnecting || usbCameraFragment4.cameraMode == ConnectionMode.USB) {
                        Logger.debug("CAM", "UsbCameraMonitor.attachStable", "\u94fe\u8def\u5df2\u7a33\u5b9a\u4e14\u76f8\u673a\u5728\u7528\uff08opened=" + usbCameraFragment4.cameraOpened + " connecting=" + usbCameraFragment4.usbConnecting + " mode=" + usbCameraFragment4.cameraMode.name() + "\uff09\uff0c\u4e0d\u964d\u6863\u91cd\u8fde");
                        return;
                    } else if (!usbCameraFragment4.engine.getUsbDevices().isEmpty()) {
                        usbCameraFragment4.busyFlag = true;
                        usbCameraFragment4.previewWidth = 1280;
                        usbCameraFragment4.previewHeight = 720;
                        usbCameraFragment4.previewFps = 30;
                        // stormQuietMs is used only to build the log text; for example, 1500
                        // becomes "1500ms".
                        String size = usbCameraFragment4.stormQuietMs + "ms";
                        Logger.debug("CAM", "UsbCameraMonitor.attachStable", "\u94fe\u8def\u9759\u6b62 " + size + "\uff0c\u98ce\u66b4\u6062\u590d\uff1a\u964d\u6863 720P(1280x720) \u81ea\u52a8\u8fde\u63a5");
                        usbCameraFragment4.autoConnect();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 5:
                UsbCameraFragment usbCameraFragment5 = this.fragment;
                if (usbCameraFragment5.usbConnecting) {
                    // Reading the engine state may throw; a failure counts as not open.
                    Object engineState;
                    try {
                        engineState = usbCameraFragment5.engine.cameraOpened;
                    } catch (Throwable e) {
                        engineState = new ErrorResult(e);
                    }
                    Boolean bool = Boolean.FALSE;
                    // The same Boolean feeds both the log text and the engineOpen analytics field.
                    Boolean result = (Boolean) (engineState instanceof ErrorResult ? bool : engineState);
                    boolean booleanValue = result;
                    String str = usbCameraFragment5.cameraMode.name();
                    int i2 = usbCameraFragment5.previewWidth;
                    int i3 = usbCameraFragment5.previewHeight;
                    int i4 = usbCameraFragment5.previewFps;
                    StringBuilder sb = new StringBuilder();
                    sb.append("\u8fde\u63a5\u8d85\u65f6 engineOpen=");
                    sb.append(booleanValue);
                    sb.append(" mode=");
                    sb.append(str);
                    sb.append(" ");
                    FileNameFormatter.appendFields(sb, i2, "x", i3, "@");
                    sb.append(i4);
                    String msg2 = sb.toString();
                    Analytics.track(new LogField("mode", usbCameraFragment5.cameraMode.name()), new LogField("engineOpen", result), new LogField("previewW", Integer.valueOf(usbCameraFragment5.previewWidth)), new LogField("previewH", Integer.valueOf(usbCameraFragment5.previewHeight)));
                    // Cleanup shared by every timeout outcome. The frame runnable is cancelled,
                    // postRetryCount is zeroed, audio is turned off and the static usbOpenInFlight flag
                    // is cleared.
                    usbCameraFragment5.mainHandler.removeCallbacks(usbCameraFragment5.frameRunnable);
                    usbCameraFragment5.postRetryCount = 0;
                    usbCameraFragment5.audioEnabled = false;
                    UsbCameraFragment.usbOpenInFlight = false;
                    // The engine did open despite the timeout, so only usbConnecting is cleared.
                    if (booleanValue) {
                        usbCameraFragment5.usbConnecting = false;
                        return;
                    } else if (usbCameraFragment5.previewWidth > 1920 || usbCameraFragment5.previewHeight > 1920) {
                        usbCameraFragment5.usbCleanupPending = true;
                        usbCameraFragment5.onWatchdogStall(0, "高分辨率连接超时 " + usbCameraFragment5.previewWidth + "x" + usbCameraFragment5.previewHeight + " 起流冻死");
                        return;
                    } else {
                        List<android.hardware.usb.UsbDevice> list3 = usbCameraFragment5.engine.getUsbDevices();
                        // Gives up when two soft resets are already used, no device is listed, or
                        // the mode is BUILTIN. Controls are reset, a toast is shown, busyFlag is
                        // cleared and the mode is set to NONE before the UI refresh. Example:
                        // softResetCount 0 retries as #1, 1 retries as #2, and 2 gives up.
                        if (usbCameraFragment5.softResetCount >= 2 || list3.isEmpty() || usbCameraFragment5.cameraMode == ConnectionMode.BUILTIN) {
                            usbCameraFragment5.resetControls();
                            usbCameraFragment5.showToast(1, "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u62d4\u63d2\u6444\u50cf\u5934\u540e\u91cd\u8bd5");
                            usbCameraFragment5.busyFlag = false;
                            usbCameraFragment5.cameraMode = ConnectionMode.NONE;
                            usbCameraFragment5.updateControls();
                            usbCameraFragment5.refreshConnectState();
                            return;
                        }
                        // Otherwise the reset count rises and the connecting flags are cleared,
                        // then an ErrorNotice with id 12 and the device list is posted 1200 ms
                        // later. softResetCount is not zeroed in this task, so the limit of two
                        // spans repeated timeouts.
                        usbCameraFragment5.softResetCount++;
                        usbCameraFragment5.usbConnecting = false;
                        UsbCameraFragment.usbOpenInFlight = false;
                        int i5 = usbCameraFragment5.softResetCount;
                        String str2 = StringFormatter.format("\u8bbe\u5907\u4ecd\u5728\u4f46\u672a\u6253\u5f00\uff0c1200ms \u540e\u81ea\u52a8\u91cd\u8bd5\u8fde\u63a5 #", i5, "/2");
                        Analytics.track(new LogField("retry", Integer.valueOf(i5)));
                        usbCameraFragment5.mainHandler.postDelayed(new ErrorNotice(12, usbCameraFragment5, list3), 1200);
                        return;
                    }
                } else {
                    return;
                }
            case 6:
                UsbCameraFragment usbCameraFragment6 = this.fragment;
                BarcodeScanProcessor barcodeScanProcessor = usbCameraFragment6.barcodeScanner;
                if (barcodeScanProcessor != null) {
                    // The scanner is paused while closing is true and resumed otherwise. With no
                    // scanner, only the log runs, showing null for its status.
                    barcodeScanProcessor.setPaused(usbCameraFragment6.closing);
                }
                boolean z = usbCameraFragment6.isRecording.get();
                boolean z2 = usbCameraFragment6.closing;
                BarcodeScanProcessor barcodeScanProcessor4 = usbCameraFragment6.barcodeScanner;
                String ms3 = "\u8d77\u5f55\u51b7\u9759\u671f\u7ed3\u675f recording=" + z + " countdown=" + z2 + " " + (barcodeScanProcessor4 != null ? barcodeScanProcessor4.debugStatus() : null);
                Logger.debug("SCAN", "UsbCameraFragment.scanGuard", ms3);
                return;
            case 7:
                UsbCameraFragment usbCameraFragment7 = this.fragment;
                if (usbCameraFragment7.isRecording.get()) {
                    // Stopping depends on the enum ordinal: 1 calls stopUsbRecording, 2 calls
                    // stopBuiltinRecording, and any other ordinal leaves recording running.
                    int i6 = usbCameraFragment7.cameraMode.ordinal();
                    if (i6 != 1) {
                        if (i6 == 2) {
                            usbCameraFragment7.stopBuiltinRecording();
                        }
                    } else {
                        usbCameraFragment7.stopUsbRecording();
                    }
                    return;
                }
                return;
            case 8:
                UsbCameraFragment usbCameraFragment8 = this.fragment;
                // closeRequested is cleared before refreshConnectState, so running this task again
                // after the flag is gone does nothing.
                if (usbCameraFragment8.closeRequested) {
                    usbCameraFragment8.closeRequested = false;
                    Logger.debug("CAM", "UsbCameraFragment.closeTimeout", "关闭清理 3000ms 未收到 CLOSED，解除首页连接禁用");
                    usbCameraFragment8.refreshConnectState();
                    return;
                }
                return;
            case 9:
                UsbCameraFragment usbCameraFragment9 = this.fragment;
                // delayedStopPending is cleared first, so a second run of this timeout does
                // nothing.
                if (usbCameraFragment9.binding != null && usbCameraFragment9.delayedStopPending) {
                    usbCameraFragment9.delayedStopPending = false;
                    // elapsedMillis is read and zeroed before recording, and only a positive value
                    // is reported. LatencyStats.recordStart gets the current time minus that
                    // value, with false as its flag.
                    long j = usbCameraFragment9.elapsedMillis;
                    usbCameraFragment9.elapsedMillis = 0;
                    if (j > 0) {
                        LatencyStats.recordStart("USB", System.currentTimeMillis() - j, false);
                    }
                    // After the preview size is logged, a toast is shown and stopUsbRecording ends
                    // the start attempt.
                    String ms4 = "USB \u5f55\u5236\u542f\u52a8 6000ms \u672a\u6536\u5230 onBegin\uff08\u7f16\u7801\u5668 configure \u5931\u8d25/\u65e0\u5e27\u6d41\uff09\uff0cpreview=" + usbCameraFragment9.previewWidth + "x" + usbCameraFragment9.previewHeight;
                    Logger.debug("CAM", "UsbCameraFragment.recordStartTimeout", ms4);
                    usbCameraFragment9.showToast(1, "录制启动失败：设备性能不足或不支持当前分辨率，请切换到 1080P 后重试");
                    usbCameraFragment9.stopUsbRecording();
                    return;
                }
                return;
            case 10:
                UsbCameraFragment usbCameraFragment10 = this.fragment;
                if (!(usbCameraFragment10.binding == null || usbCameraFragment10.cameraMode == ConnectionMode.BUILTIN || usbCameraFragment10.cameraMode == ConnectionMode.NONE)) {
                    usbCameraFragment10.isRecording.get();
                    return;
                }
                return;
            case 11:
                UsbCameraFragment usbCameraFragment11 = this.fragment;
                // Force-stop runs only while isRecording is set; if it is already false, this case
                // does nothing.
                if (usbCameraFragment11.isRecording.get()) {
                    String msg3 = "录制停止超时，强制清理 path=" + Logger.redact(usbCameraFragment11.currentFilePath);
                    Logger.debug("VIDEO", "UsbCameraFragment.forceStop", msg3);
                    String str3 = usbCameraFragment11.currentFilePath;
                    // The file is catalogued only if a path is set and the file exists on disk. A
                    // missing file skips straight to the state cleanup below.
                    if (str3 != null) {
                        File file = new File(str3);
                        if (file.exists()) {
                            try {
                                SimpleDateFormat simpleDateFormat = ExpressRepository.timestampFormat;
                                Context requireContext = usbCameraFragment11.requireContext();
                                String path = file.getAbsolutePath();
                                String str4 = usbCameraFragment11.customFileName;
                                // Duration is whole seconds since recordStartTime, truncated by
                                // integer division and cast to int: 95,800 ms gives 95.
                                int currentTimeMillis = (int) ((System.currentTimeMillis() - usbCameraFragment11.recordStartTime) / 1000);
                                Context requireContext2 = usbCameraFragment11.requireContext();
                                // The tag index comes from tag_index only when tag_switch_enabled
                                // is true (its default); otherwise 0 is passed. A Throwable from
                                // the insert is swallowed, so the media scan and cleanup still
                                // run.
                                ExpressRepository.insertRecordDefaultCategory(requireContext, path, str4, "USB\u6444\u50cf\u5934", true, currentTimeMillis, requireContext2.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("tag_switch_enabled", true) ? requireContext2.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0) : 0, 128);
                            } catch (Throwable th) {
                            }
                            // Existence is rechecked after the insert before a media scan is
                            // requested.
                            if (file.exists()) {
                                Context requireContext3 = usbCameraFragment11.requireContext();
                                CloseUtils.notifyMediaScan(file, requireContext3);
                            }
                        }
                    }
                    // Names are cleared before onRecordStopped(false). The idle UI is restored
                    // only when binding exists and the mode is already NONE.
                    usbCameraFragment11.customFileName = null;
                    usbCameraFragment11.currentFilePath = null;
                    usbCameraFragment11.onRecordStopped(false);
                    if (usbCameraFragment11.binding != null && usbCameraFragment11.cameraMode == ConnectionMode.NONE) {
                        usbCameraFragment11.exitFullscreenMode();
                        usbCameraFragment11.updateControls();
                        usbCameraFragment11.refreshConnectState();
                        usbCameraFragment11.showIdleState();
                        return;
                    }
                    return;
                }
                return;
            // Several ids share one action: 14, 16, 22 and 23 call updateScanFrame, 13 and 21 call
            // rebindCamera, and 19 and 20 call fillContainer.
            case 12:
                this.fragment.reconnect();
                return;
            case 13:
                this.fragment.rebindCamera();
                return;
            case 14:
                this.fragment.updateScanFrame();
                return;
            // UsbCameraPrefsListener posts id 15 on every preference change. It refreshes auth
            // views only while binding exists.
            case 15:
                UsbCameraFragment usbCameraFragment12 = this.fragment;
                if (usbCameraFragment12.binding != null) {
                    usbCameraFragment12.refreshAuthVisibility();
                    return;
                }
                return;
            case 16:
                this.fragment.updateScanFrame();
                return;
            case 17:
                UsbCameraFragment usbCameraFragment13 = this.fragment;
                // Same as id 15, but also skipped while recording, so auth visibility is not
                // refreshed mid-recording.
                if (usbCameraFragment13.binding != null && !usbCameraFragment13.isRecording.get()) {
                    usbCameraFragment13.refreshAuthVisibility();
                    return;
                }
                return;
            case 18:
                UsbCameraFragment usbCameraFragment14 = this.fragment;
                // Simulates a tap on actionButton, so its click listener runs just as for a user
                // tap. This happens only in USB mode and not while recording.
                if (usbCameraFragment14.binding != null && usbCameraFragment14.cameraMode == ConnectionMode.USB && !usbCameraFragment14.isRecording.get()) {
                    usbCameraFragment14.binding.actionButton.performClick();
                    return;
                }
                return;
            case 19:
                this.fragment.fillContainer();
                return;
            case 20:
                this.fragment.fillContainer();
                return;
            case 21:
                this.fragment.rebindCamera();
                return;
            case 22:
                this.fragment.updateScanFrame();
                return;
            case 23:
                this.fragment.updateScanFrame();
                return;
            case 24:
                UsbCameraFragment usbCameraFragment15 = this.fragment;
                SizeSupplier sizeSupplier = usbCameraFragment15.previewUseCase;
                // A frameWidth of 0 or below means no preview size has been computed yet. Once it
                // is positive this case does nothing, so later posts have no effect.
                if (sizeSupplier != null && usbCameraFragment15.frameWidth <= 0) {
                    usbCameraFragment15.computePreviewSize(sizeSupplier);
                    usbCameraFragment15.updateScanFrame();
                    return;
                }
                return;
            case 25:
                UsbCameraFragment usbCameraFragment16 = this.fragment;
                // keepAliveStarted is set before the service is started, so later posts skip the
                // start. It is reset to false on failure, so a later run can try again.
                if (!usbCameraFragment16.keepAliveStarted) {
                    if (usbCameraFragment16.binding != null) {
                        usbCameraFragment16.keepAliveStarted = true;
                        Object startResult;
                        try {
                            Context applicationContext = usbCameraFragment16.requireContext().getApplicationContext();
                            ContextCompat.startForegroundService(applicationContext, new Intent(applicationContext, CameraKeepAliveService.class));
                            startResult = SuccessResult.INSTANCE;
                        } catch (Throwable e) {
                            startResult = new ErrorResult(e);
                        }
                        // A start failure is tracked with its message, using an empty string when
                        // getMessage() returns null.
                        Throwable exceptionOrNull3 = ResultChecker.exceptionOrNull(startResult);
                        if (exceptionOrNull3 != null) {
                            usbCameraFragment16.keepAliveStarted = false;
                            String error = StringFormatter.format("启动保活服务失败: ", exceptionOrNull3.getMessage());
                            String msg4 = exceptionOrNull3.getMessage();
                            if (msg4 == null) {
                                msg4 = "";
                            }
                            Analytics.track(new LogField("error", msg4));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 26:
                // Fades hintView to alpha 0 over 250 ms and runs MainThreadTask id 9 at the end.
                // Each builder step is null-checked, and a null result stops the chain without
                // starting the animation.
                CameraLayoutBinding cameraLayoutBinding = this.fragment.binding;
                if (cameraLayoutBinding != null) {
                    ViewPropertyAnimator animate = cameraLayoutBinding.hintView.animate();
                    if (animate != null) {
                        ViewPropertyAnimator duration = animate.alpha(0.0f);
                        if (duration != null) {
                            ViewPropertyAnimator withEndAction = duration.setDuration(250);
                            if (withEndAction != null) {
                                ViewPropertyAnimator started = withEndAction.withEndAction(new MainThreadTask(cameraLayoutBinding, 9));
                                if (started != null) {
                                    started.start();
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 27:
                UsbCameraFragment usbCameraFragment17 = this.fragment;
                if (usbCameraFragment17.binding != null) {
                    usbCameraFragment17.refreshPreview();
                    return;
                }
                return;
            case 28:
                UsbCameraFragment usbCameraFragment18 = this.fragment;
                String str5 = usbCameraFragment18.customFileName;
                // The source label depends only on whether cameraMode is USB; any other mode gets
                // the second label.
                String sourceName = usbCameraFragment18.cameraMode == ConnectionMode.USB ? "USB\u6444\u50cf\u5934" : "\u5185\u7f6e\u76f8\u673a";
                Context requireContext4 = usbCameraFragment18.requireContext();
                // The tag index is read only when tag_switch_enabled is true (default true), else
                // 0 is used; tag_index itself defaults to 0.
                boolean z3 = requireContext4.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("tag_switch_enabled", true);
                Context context = requireContext4;
                int i7 = 0;
                if (z3) {
                    i7 = context.getSharedPreferences("galneto_settings", 0).getInt("tag_index", 0);
                }
                int i8 = i7;
                String str6 = usbCameraFragment18.currentFilePath;
                // With a current video path, the photo path is derived from it; otherwise a new
                // path is made from customFileName.
                String path2 = str6 != null ? CameraUiUtils.photoPathForVideo(str6) : CameraUiUtils.createNamedPhotoPath(usbCameraFragment18.requireContext(), str5);
                // Ordinal 1 records through engine.startRecording with a RecordSession. Ordinal 2
                // uses camera.startVideo with the fragment's executor and a UsbRecordCallback,
                // skipped when camera is null. Other ordinals start nothing.
                int i9 = usbCameraFragment18.cameraMode.ordinal();
                if (i9 != 1) {
                    if (i9 == 2) {
                        CameraUseCases cameraUseCases = usbCameraFragment18.camera;
                        if (cameraUseCases != null) {
                            cameraUseCases.startVideo(new FileSource(new File(path2)), usbCameraFragment18.getExecutor(), new UsbRecordCallback(path2, usbCameraFragment18, str5, sourceName, i8));
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    usbCameraFragment18.engine.startRecording(new File(path2), new RecordSession(usbCameraFragment18, str5, sourceName, i8));
                    return;
                }
            default:
                // Any id outside 0 to 28, including negative ones, lands here.
                UsbCameraFragment usbCameraFragment19 = this.fragment;
                // Auto-fullscreen needs binding, USB mode, an open camera and lowBandwidth, and
                // the view must not already be fullscreen or recording.
                if (!(usbCameraFragment19.binding == null || usbCameraFragment19.cameraMode != ConnectionMode.USB || !usbCameraFragment19.cameraOpened || usbCameraFragment19.fullscreen || usbCameraFragment19.isRecording.get() || !usbCameraFragment19.lowBandwidth)) {
                    Context requireContext5 = usbCameraFragment19.requireContext();
                    // Fullscreen is then turned on by either the fullscreen_preferred setting
                    // (default false) or orientation 2, which is
                    // Configuration.ORIENTATION_LANDSCAPE.
                    if (requireContext5.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("fullscreen_preferred", false) || usbCameraFragment19.getResources().getConfiguration().orientation == 2) {
                        usbCameraFragment19.setFullscreen(true);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
