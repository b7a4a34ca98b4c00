/*
 * One class that serves as a callback for many unrelated interfaces: bottom-navigation selection,
 * USB camera open and error events, recording output options, audio spec resolution, encoder
 * future results, preview surface requests, profile-installer results and a ViewModel factory.
 * Each constructor sets an integer kind and a target object. Most methods cast target to the one
 * type they work on, so a method only works on an instance built for its role. The methods that
 * serve several roles, setFutureResult, onSuccess and onFailure, switch on kind to pick a branch.
 * onSuccess can create a second handler with kind 24 whose target is the first handler, so its
 * failures are reported to the same encoder session.
 */
package app.camera;

import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk;
import androidx.camera.view.PreviewView;
import androidx.core.util.Supplier;
import androidx.fragment.app.Fragment;
import androidx.profileinstaller.ProfileInstallReceiver;

import navigation.BottomNavigationView;
import com.herohan.uvcapp.CameraHelper;
import com.miriza.sellerhelper.MainActivity;
import com.miriza.sellerhelper.R;
import com.miriza.sellerhelper.camera.usb.UsbSoftReset;

import app.camera.util.CameraUiUtils;
import app.crash.Logger;
import app.exec.RangeUtils;
import app.handlers.CompleterTask;
import app.handlers.InputContentInfoWrapper;
import app.imageanalysis.SurfaceProvider;
import app.imageanalysis.SurfaceRequest;
import app.perf.stats.LatencyStats;
import app.status.StatusFragment;
import app.galneto.CameraStateTask;
import app.galneto.ConnectionMode;
import app.galneto.UsbCameraActions;
import app.galneto.UsbCameraFragment;
import app.uvc.UvcEngine;
import future.CombinedFuture;
import future.CompleterCallback;
import future.FailureListener;
import future.FutureChain;
import future.FutureUtils;
import app.completer.Completer;
import app.completer.FutureTask;
import transform.Transformer;
import viewmodel.CreationExtras;
import viewmodel.InitializerEntry;
import video.AudioSpec;
import video.RecordOptions;
import video.RecordOptionsImpl;
import video.RecordSettings;
import audio.AudioSpecBuilder;
import defaults.DefaultValues;
import com.google.common.util.concurrent.ListenableFuture;
import app.analytics.Analytics;
import app.common.LogField;
import app.logging.AppLogger;
import androidx.core.util.Preconditions;
import androidx.core.content.ContextCompat;
import results.ResultHandler;
import preview.TextureViewHolder;
import preview.TextureViewImpl;
import preview.SurfaceViewImpl;
import preview.ViewportHolder;
import compat.Recorder;
import compat.VersionedCallbackV26;
import compat.VersionedCallbackLegacy;
import text.TextViewHelper;
import quirks.QuirkRegistry;
import encoder.EncoderSession;
import encoding.EncoderState;
import encoding.InputBuffer;
import encoding.VideoEncoderSession;
import clock.Clock;
import tasks.RunnableTask;
import navigation.NavigationItemListener;
import handlers.SelectionHandler;
import menu.NavigationCallbacks;
import menu.NavigationMenu;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class TaggedHandler implements
        KeyHolder,
        FutureTask,
        FailureListener,
        NavigationCallbacks,
        androidx.lifecycle.U_2,
        CompleterCallback,
        Supplier,
        ResultHandler,
        SurfaceProvider {
    /**
     * Selects the branch in setFutureResult, onSuccess and onFailure. Several constructors fix it,
     * for example 16 for ViewModel initializers and 17 for a file output.
     */
    public final int kind;
    /**
     * Its runtime type depends on the constructor or kind. Calling a method whose cast does not
     * match that type throws ClassCastException.
     */
    public Object target;

    @Override
    public Set collectFlow(OrderSelection collector) {
        return StringFormatter.collectFlow(this, collector);
    }

    @Override
    public void onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Switches MainActivity's visible fragment for the tapped bottom-navigation item. Returns true
     * only for an item id that matches none of the four tabs. A handled tab, or a view with no
     * listener set, returns false.
     */
    @Override
    public boolean onNavigationItemSelected(NavigationMenu navigationMenu, MenuItem menuItem) {
        // When the view's listener field is null, no fragment changes and the method falls through
        // to return false.
        NavigationItemListener bottomNavigationView = ((BottomNavigationView) target).f;
        if (bottomNavigationView != null) {
            SelectionHandler navigationHandler = (SelectionHandler) (Object) bottomNavigationView;
            WeakReference instanceRef = MainActivity.activeInstance;
            int menuID = menuItem.getItemId();
            MainActivity mainActivity = navigationHandler.activity;
            // Before the camera tab opens, gallery edit mode is turned off so the gallery does not
            // stay in selection state. The home status is refreshed after the fragment switch,
            // even when the camera fragment is the one shown.
            if (menuID == R.id.navigation_camera) {
                if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);

                // The home tab shows the camera only while it is open and not being closed.
                boolean browseRecordsOpened = mainActivity.cameraFragment.cameraOpened && !mainActivity.cameraFragment.closeRequested;
                Fragment nextFragment = browseRecordsOpened ? mainActivity.cameraFragment : mainActivity.homeFragment;
                StatusFragment homeFragModel = mainActivity.homeFragment;
                mainActivity.showFragment(nextFragment);
                homeFragModel.updateStatus();
            } else if (menuID == R.id.navigation_files) {
                mainActivity.showFragment(mainActivity.galleryFragment);
                // Expired-item cleanup is attempted only when the gallery fragment is attached.
                if (mainActivity.galleryFragment.isAdded()) mainActivity.galleryFragment.cleanupExpired();
            } else if (menuID == R.id.navigation_query) {
                if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);
                mainActivity.showFragment(mainActivity.wifiQueryFragment);
            } else {
                // An unknown id returns true with no fragment change. Only the settings id
                // continues to the code below.
                if (menuID != R.id.navigation_settings) {
                    return true;
                }
                if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);
                mainActivity.showFragment(mainActivity.settingsFragment);
            }
        }
        return false;
    }

    @Override
    public boolean collectState(OrderSelection collector) {
        return StringFormatter.collectState(this, collector);
    }

    @Override
    public void onItemReselected(NavigationMenu menuItem) {
    }

    @Override
    public void onCameraTask(Object task) {
        StringFormatter.onCameraTask(this, task);
    }

    /**
     * Collects the name of each null property into missing. Only when all three are present are
     * they packed into RecordOptions. For example, with fileSizeLimit and durationLimitMillis null
     * and file set, it throws IllegalStateException with "Missing required properties:
     * fileSizeLimit durationLimitMillis".
     */
    public RecordOptions buildOutputOptions() {
        CompleterTask completerTask = (CompleterTask) target;
        String missing = "";
        if (completerTask.fileSizeLimit == null) {
            missing = " fileSizeLimit";
        }

        if (completerTask.durationLimitMillis == null) {
            missing = missing + " durationLimitMillis";
        }

        if (completerTask.file == null) {
            missing = StringFormatter.appendPart(missing, " file");
        }

        if (!missing.isEmpty()) {
            String errorMessage = "Missing required properties:" + missing;
            throw new IllegalStateException(errorMessage);
        } else {
            // The casts assume the limits hold Long values and file holds a File. The file
            // constructor below stores 0L, 0L and the given file, so a handler built that way
            // passes this check.
            return new RecordOptions(
                    new RecordOptionsImpl(
                            (Long) completerTask.fileSizeLimit,
                            (Long) completerTask.durationLimitMillis,
                            (File) completerTask.file
                    )
            );
        }
    }

    public Recorder getFirstRecorder(int i) {
        return null;
    }

    public Recorder getSecondRecorder(int i) {
        return null;
    }

    public void verifyNoConflict() {
        if (((CameraConfigs) getViewModelStore()).valueFor(KeyHolder.DEFAULT_KEY, (Object) null) != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Returns how many leading bytes of a JPEG to keep. The array is only scanned when the quirk
     * from the kind-10 constructor is present and the device matches. Otherwise, or when no end
     * marker is found, the full length is returned.
     */
    public int getJpegEndOffset(byte[] bytes) {
        // Since && binds tighter than ||, the device test reads (Samsung brand and listed model)
        // or d() or an array larger than 10,000,000 bytes. Any of the three is enough once the
        // quirk is non-null.
        if ((LargeJpegImageQuirk) target != null && ("Samsung".equalsIgnoreCase(Build.BRAND)
                && LargeJpegImageQuirk.a.contains(Build.MODEL.toUpperCase(Locale.US)) || LargeJpegImageQuirk.d()
                || bytes.length > 10000000)) {
            // Starting at 2 skips the two-byte start-of-image marker. The loop continues only
            // while each segment begins with the marker-prefix byte and 4 header bytes remain.
            int offset = 2;
            int endOffset = -1;
            // Walk the JPEG segments up to start-of-scan, then search for the end-of-image marker.
            while (offset + 4 <= bytes.length && bytes[offset] == -1) {
                // The segment length is big-endian across the two bytes after the marker. Length
                // bytes 0x00 and 0x10 give 16.
                int segmentLength = (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                if (bytes[offset + 1] == -38) {
                    // Inside the scan data, every position is tested for the two-byte end marker.
                    // endOffset points just past it, so those two bytes are kept.
                    int scan = offset + 2;
                    while (scan + 2 <= bytes.length) {
                        if (bytes[scan] == -1 && bytes[scan + 1] == -39) {
                            endOffset = scan + 2;
                            break;
                        }
                        scan++;
                    }
                    break;
                }
                // The stored length counts its own two bytes but not the two marker bytes, hence
                // the extra 2. A segment at offset 2 with length 16 moves the next check to offset
                // 20.
                offset += segmentLength + 2;
            }
            if (endOffset != -1) {
                return endOffset;
            }
            return bytes.length;
        }
        return bytes.length;
    }

    /**
     * Handles the USB camera engine reporting that a device opened at w x h and frameRate. What
     * happens depends on whether the fragment's view still exists, which camera mode is active,
     * and whether a USB connect is actually pending.
     */
    public void onUsbDeviceOpened(UsbDevice device, int w, int h, int frameRate) {
        UsbCameraFragment fragment;
        // With no view binding, only the open flags are updated. No UI, timers or engine calls are
        // touched.
        if (((UsbCameraFragment) target).binding == null) {
            fragment = (UsbCameraFragment) target;
            fragment.cameraOpened = true;
            UsbCameraFragment.usbOpenInFlight = false;
        } else {
            fragment = (UsbCameraFragment) target;
            fragment.cameraOpened = true;
            UsbCameraFragment.usbOpenInFlight = false;
            fragment.openHomeTab();
            fragment = (UsbCameraFragment) target;
            fragment.mainHandler.removeCallbacks(fragment.frameRunnable);
            fragment = (UsbCameraFragment) target;
            fragment.mainHandler.removeCallbacks(fragment.timerRunnable);
            boolean softResetLoaded = UsbSoftReset.libraryLoaded;
            if (UsbSoftReset.libraryLoaded) {
                File logFile = Logger.logFile;
            }

            // If the built-in camera is active, the open is tracked in analytics and the USB
            // camera is closed straight away, so the two cameras are not used together.
            if (((UsbCameraFragment) target).cameraMode == ConnectionMode.BUILTIN) {
                String modeName = ((UsbCameraFragment) target).cameraMode.name();
                Analytics.track(new LogField("mode", modeName));
                File logFile = Logger.logFile;
                ((UsbCameraFragment) target).engine.closeCamera();
            } else {
                // An OPENED event that arrives when no connect is pending is logged with the
                // cleanup and reopen flags. The camera is then closed and the method returns, so
                // the preview is not restarted. Exceptions from closeCamera are swallowed so the
                // return still happens.
                if (!((UsbCameraFragment) target).usbConnecting) {
                    StringBuilder message = new StringBuilder();
                    message.append("收到迟到的 OPENED（connecting=false cleanup=");
                    message.append(((UsbCameraFragment) target).usbCleanupPending);
                    message.append(" pendingReopen=");
                    message.append(((UsbCameraFragment) target).reopenPending);
                    message.append("），丢弃并立即关闭，不复活预览");
                    Logger.logEvent("CAM", "UsbCameraFragment.OPENED", message.toString());

                    try {
                        ((UsbCameraFragment) target).engine.closeCamera();
                    } catch (Throwable ignored) {
                    }

                    return;
                }

                // A successful open clears every retry counter and the pending retry. The preview
                // size is capped at 3840 x 2160, so a 4096 x 2304 report is stored as 3840 x 2160.
                // The capped size and the frame rate feed applyUsbPreviewTransform.
                fragment = (UsbCameraFragment) target;
                fragment.postRetryCount = 0;
                fragment.audioEnabled = false;
                fragment.softResetCount = 0;
                fragment.busyRetryCount = 0;
                fragment.mainHandler.removeCallbacks(fragment.retryRunnable);
                ((UsbCameraFragment) target).streamStarted = true;
                ((UsbCameraFragment) target).stormStartMillis = 0L;
                ((UsbCameraFragment) target).healthy = false;
                ((UsbCameraFragment) target).capturing = false;
                ((UsbCameraFragment) target).lastFrameTime = 0L;
                ((UsbCameraFragment) target).previewWidth = Math.min(w, 3840);
                ((UsbCameraFragment) target).previewHeight = Math.min(h, 2160);
                fragment = (UsbCameraFragment) target;
                fragment.previewFps = frameRate;
                fragment.applyUsbPreviewTransform();
                // busyFlag marks a reconnect after repeated failures. It is cleared here, and the
                // user gets a toast that the resolution was lowered plus a log of the size now in
                // use.
                if (((UsbCameraFragment) target).busyFlag) {
                    ((UsbCameraFragment) target).busyFlag = false;
                    ((UsbCameraFragment) target).showToast(1, "USB 连接不稳定，已降低分辨率保持连接");
                    fragment = (UsbCameraFragment) target;
                    StringBuilder message = new StringBuilder();
                    message.append("风暴恢复连接成功，当前 ");
                    message.append(fragment.previewWidth);
                    message.append("x");
                    message.append(fragment.previewHeight);
                    message.append("，如需高清可手动切换分辨率");
                    Logger.logEvent("CAM", "UsbCameraFragment.OPENED", message.toString());
                }

                ((UsbCameraFragment) target).showMessage("OPENED", 8000L);
                ((UsbCameraFragment) target).cameraMode = ConnectionMode.USB;
                ((UsbCameraFragment) target).updateControls();
                ((UsbCameraFragment) target).updateRotation();
                fragment = (UsbCameraFragment) target;
                fragment.usbConnected = false;
                Context context = fragment.requireContext();
                // fullscreenPreferred takes the boolean stored under "usb_auto_focus" in the
                // "galneto_settings" preferences, defaulting to true when the key is absent.
                fragment.fullscreenPreferred = context.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("usb_auto_focus", true);
                UsbCameraFragment usbFragment = (UsbCameraFragment) target;
                UvcEngine engine = usbFragment.engine;
                UsbCameraActions actions = new UsbCameraActions(usbFragment, 0);
                Objects.requireNonNull(engine);
                CameraHelper helper = engine.cameraHelper;
                // The background read runs only when the engine already holds a CameraHelper. It
                // uses a daemon thread so it cannot keep the process alive.
                if (helper != null) {
                    Thread autoFocusThread = new Thread(new BackgroundTask(helper, engine, actions, 1), "uvc-autofocus-read");
                    autoFocusThread.setDaemon(true);
                    autoFocusThread.start();
                }

                ((UsbCameraFragment) target).updateResolutionText();
                // The state task with code 3 is posted 300 ms later only when lowBandwidth is
                // false. The task with code 4 below is posted after 1200 ms in every open that
                // reaches it.
                if (!((UsbCameraFragment) target).lowBandwidth) {
                    usbFragment = (UsbCameraFragment) target;
                    usbFragment.mainHandler.postDelayed(new CameraStateTask(usbFragment, 3), 300L);
                }

                usbFragment = (UsbCameraFragment) target;
                usbFragment.mainHandler.postDelayed(new CameraStateTask(usbFragment, 4), 1200L);
                LatencyStats.dumpReport();
            }
        }
    }

    /**
     * Handles a USB open error with its code, optional message and busy flag. The close request
     * and the pending overlay hide are cleared first in every case. The remaining steps depend on
     * the view binding, the camera mode and whether a connect is in progress.
     */
    public void onUsbError(int code, String message, boolean busy) {
        Object current = target;
        ((UsbCameraFragment) current).closeRequested = false;
        ((UsbCameraFragment) target).mainHandler.removeCallbacks(((UsbCameraFragment) current).hideOverlayTask);
        UsbCameraFragment fragment;
        // Without a view binding, only the state is reset: open and connect flags, pending detach,
        // current file path and the recording flag. No toast or UI update happens.
        if (((UsbCameraFragment) target).binding == null) {
            fragment = (UsbCameraFragment) target;
            fragment.cameraOpened = false;
            UsbCameraFragment.usbOpenInFlight = false;
            fragment.usbCleanupPending = false;
            fragment.usbConnecting = false;
            fragment.mainHandler.removeCallbacks(fragment.detachRunnable);
            fragment.currentFilePath = null;
            if (fragment.isRecording.get()) {
                fragment.isRecording.set(false);
            }
        } else {
            // With a view, the camera is marked closed and unhealthy, the keep-alive service
            // stops, and any scheduled retry is cancelled before the mode-specific handling.
            current = target;
            ((UsbCameraFragment) current).cameraOpened = false;
            UsbCameraFragment.usbOpenInFlight = false;
            ((UsbCameraFragment) current).healthy = false;
            ((UsbCameraFragment) current).capturing = false;
            ((UsbCameraFragment) current).lastFrameTime = 0L;
            ((UsbCameraFragment) current).stopKeepAliveService();
            fragment = (UsbCameraFragment) target;
            fragment.mainHandler.removeCallbacks(fragment.scheduleRetryRunnable);
            // In built-in mode, the USB error only cancels the pending reopen, ready and frame
            // tasks. The built-in camera's UI is left as is.
            if (fragment.cameraMode == ConnectionMode.BUILTIN) {
                fragment = (UsbCameraFragment) target;
                fragment.reopenPending = false;
                fragment.mainHandler.removeCallbacks(fragment.cameraReadyTask);
                fragment.mainHandler.removeCallbacks(fragment.frameRunnable);
            } else if (!fragment.usbConnecting) {
                // An error that arrives when no connect is pending is only logged, with a null
                // message logged as empty. The UI is left to the later CLOSED event.
                StringBuilder lateError = new StringBuilder();
                lateError.append("收到迟到的 ERROR（connecting=false），静默等待 CLOSED code=");
                lateError.append(code);
                lateError.append(" msg=");
                String lateMessage = message;
                if (message == null) {
                    lateMessage = "";
                }

                lateError.append(lateMessage);
                Logger.logEvent("CAM", "UsbCameraFragment.ERROR", lateError.toString());
            } else {
                // A busy device is retried at most twice, each time 1500 ms later via
                // retryRunnable. Starting from 0, the first and second busy errors set the count
                // to 1 and 2. A third busy error falls through to the failure path below.
                if (busy) {
                    fragment = (UsbCameraFragment) target;
                    current = fragment;
                    if (fragment.busyRetryCount < 2) {
                        fragment.busyRetryCount = ((UsbCameraFragment) current).busyRetryCount + 1;
                        String retryMessage = message;
                        if (message == null) {
                            retryMessage = "";
                        }

                        StringBuilder retryLog = new StringBuilder();
                        retryLog.append("设备被占用，1500ms 后自动重试 ");
                        retryLog.append(((UsbCameraFragment) current).busyRetryCount);
                        retryLog.append("/2 code=");
                        retryLog.append(code);
                        retryLog.append(" msg=");
                        retryLog.append(retryMessage);
                        Logger.logEvent("CAM", "UsbCameraFragment.ERROR", retryLog.toString());
                        ((UsbCameraFragment) current).usbConnecting = false;
                        ((UsbCameraFragment) current).usbCleanupPending = false;
                        ((UsbCameraFragment) current).mainHandler.removeCallbacks(((UsbCameraFragment) current).hideControlsTask);
                        ((UsbCameraFragment) current).mainHandler.postDelayed(((UsbCameraFragment) current).retryRunnable, 1500L);
                        // Returning here skips the failure toast and the mode reset, so the retry
                        // starts from a cleared connecting state.
                        return;
                    }
                }

                ((UsbCameraFragment) target).busyRetryCount = 0;
                // Failure path: the busy counter is reset so the next manual attempt gets two
                // retries again, and the pending ready, frame and hide tasks are cancelled.
                fragment = (UsbCameraFragment) target;
                fragment.mainHandler.removeCallbacks(fragment.cameraReadyTask);
                fragment.mainHandler.removeCallbacks(fragment.frameRunnable);
                fragment.mainHandler.removeCallbacks(fragment.hideControlsTask);
                fragment.postRetryCount = 0;
                fragment.usbCleanupPending = false;
                fragment.resetControls();
                String errorText;
                // Busy errors show a fixed busy string. Other errors format the open-error string
                // with the message, or with a fallback reason when the message is null.
                if (busy) {
                    errorText = ((UsbCameraFragment) target).getString(R.string.galneto_error_busy);
                } else {
                    fragment = (UsbCameraFragment) target;
                    String reason = message;
                    if (message == null) {
                        reason = "未知错误";
                    }

                    errorText = fragment.getString(R.string.galneto_error_open, reason);
                }

                Objects.requireNonNull(errorText);
                ((UsbCameraFragment) target).showToast(1, errorText);
                StringBuilder failureLog = new StringBuilder();
                failureLog.append("打开失败 code=");
                failureLog.append(code);
                failureLog.append(" busy=");
                failureLog.append(busy);
                failureLog.append(" msg=");
                String failureMessage = message;
                if (message == null) {
                    failureMessage = "";
                }

                failureLog.append(failureMessage);
                Logger.logEvent("CAM", "UsbCameraFragment.ERROR", failureLog.toString());
                // An active recording is stopped before the mode is cleared, so it is not left
                // writing after the camera failed.
                if (((UsbCameraFragment) target).isRecording.get()) {
                    ((UsbCameraFragment) target).stopUsbRecording();
                }

                // With mode NONE, updateControls, fullscreen exit, device refresh and bottom-nav
                // restore put the screen back in its idle state.
                fragment = (UsbCameraFragment) target;
                fragment.cameraMode = ConnectionMode.NONE;
                fragment.updateControls();
                fragment.exitFullscreenMode();
                fragment.refreshUsbDevice();
                fragment.reopenPending = false;
                fragment.restoreBottomNav();
            }
        }
    }

    public boolean onExtrasReceived(int action, int flags, Bundle arguments) {
        return false;
    }

    /**
     * Always returns the shared CameraConfigs.instance. verifyNoConflict casts that result back to
     * CameraConfigs.
     */
    @Override
    public ConfigSource getViewModelStore() {
        return CameraConfigs.instance;
    }

    /**
     * The Transformer held in target produces the value, and FutureUtils.wrap turns it into a
     * ListenableFuture.
     */
    @Override
    public ListenableFuture apply(Object input) {
        return FutureUtils.wrap(((Transformer) target).apply(input));
    }

    /**
     * Hands the Completer to the future held in target and returns a description tag. With kind 5
     * the target is a FutureChain, and the tag shows the chain. Any other kind treats target as a
     * CombinedFuture, and the tag shows this handler.
     */
    @Override
    public Object setFutureResult(Completer completer) {
        switch (kind) {
            case 5:
                FutureChain chain = (FutureChain) target;
                // A second call on the same future fails this check with IllegalStateException,
                // because the completer is already set.
                Preconditions.checkState(chain.completer == null, "The result can only set once!");
                chain.completer = completer;
                return "FutureChain[" + chain + "]";
            default:
                CombinedFuture fut = ((CombinedFuture) target);
                Preconditions.checkState(fut.callback == null, "The result can only set once!");
                fut.callback = completer;
                return "ListFuture[" + this + "]";
        }
    }

    /**
     * Only the CreationExtras overload l() can create models here, so this overload always throws.
     */
    @Override
    public androidx.lifecycle.ViewModel e(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    @Override
    public Object collectLatest(OrderSelection collector) {
        return StringFormatter.collectLatest(this, collector);
    }

    /**
     * Resolves the AudioSpec in target into concrete encoder values. Bit rate and sample format
     * come from RangeUtils. Unknown channel count or sample-rate range fall back to fixed
     * defaults, and every choice is logged.
     */
    @Override
    public Object get() {
        int bitRate = RangeUtils.resolveBitRate((AudioSpec) target);
        int sampleFormat = RangeUtils.resolveSampleFormat((AudioSpec) target);
        int channelCount = ((AudioSpec) target).channelCount;
        // -1 marks an unspecified channel count, which becomes mono (1).
        if (channelCount == -1) {
            AppLogger.debug("DefAudioResolver", "Using fallback AUDIO channel count: 1");
            channelCount = 1;
        } else {
            AppLogger.debug("DefAudioResolver", "Using supplied AUDIO channel count: " + channelCount);
        }

        Range sampleRateRange = ((AudioSpec) target).sampleRateRange;
        int sampleRate;
        // An unknown range falls back to 44100 Hz. Otherwise RangeUtils picks a rate from the
        // range, using the channel count, the sample format and the range's upper bound.
        if (AudioSpec.UNKNOWN_RANGE.equals(sampleRateRange)) {
            AppLogger.debug("DefAudioResolver", "Using fallback AUDIO sample rate: 44100Hz");
            sampleRate = 44100;
        } else {
            sampleRate = RangeUtils.resolveSampleRate(sampleRateRange, channelCount, sampleFormat, (Integer) sampleRateRange.getUpper());
            AppLogger.debug("DefAudioResolver", "Using AUDIO sample rate resolved from AudioSpec: " + sampleRate + "Hz");
        }

        List defaults = DefaultValues.emptyList;
        AudioSpecBuilder builder = new AudioSpecBuilder();
        // The builder fields are set to -1 and then overwritten, so the built spec holds exactly
        // the four resolved values.
        builder.bitRate = -1;
        builder.sampleRate = -1;
        builder.channelCount = -1;
        builder.sampleFormat = -1;
        builder.bitRate = bitRate;
        builder.sampleFormat = sampleFormat;
        builder.channelCount = channelCount;
        builder.sampleRate = sampleRate;
        return builder.build();
    }

    /**
     * Maps a profile-installer result code to its constant name and logs it. The code is then
     * stored as the receiver's result code, which happens for every code, including unknown ones.
     */
    @Override
    public void onInstallResult(int result, Serializable errorOrNull) {
        String resultName;
        switch (result) {
            case 1:
                resultName = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultName = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultName = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultName = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultName = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                resultName = "";
                break;
            case 10:
                resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }

        // Codes 6, 7 and 8 (profile not found, IO and parse failures) are logged as errors with
        // the supplied throwable. All other codes are logged at debug level.
        if (result != 6 && result != 7 && result != 8) {
            Log.d("ProfileInstaller", resultName);
        } else {
            Log.e("ProfileInstaller", resultName, (Throwable) errorOrNull);
        }

        ((ProfileInstallReceiver) target).setResultCode(result);
    }

    /**
     * ViewModel factory for the kind-16 constructor, whose target is the array of initializers.
     * The model class must match one entry's clazz.
     */
    @Override
    public androidx.lifecycle.ViewModel l(Class modelClass, CreationExtras extras) {
        InitializerEntry[] initializers = (InitializerEntry[]) target;
        androidx.lifecycle.N_2 viewModel = null;
        // Every matching entry creates a fresh instance and the last one is kept, so duplicate
        // entries for a class still yield one result.
        for (InitializerEntry initializer : initializers) {
            if (initializer.clazz.equals(modelClass)) {
                viewModel = new androidx.lifecycle.N_2();
            }
        }

        // A class with no initializer entry fails with IllegalArgumentException naming that class.
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        }
        return viewModel;
    }

    /**
     * Success callback whose branch follows kind: 18 ends a recording, 19 and 24 ignore the value,
     * and every other kind submits an acquired encoder input buffer.
     */
    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            // All encodings finished, so the recording is finalised with its stored output
            // options.
            case 18:
                List results = (List) value;
                AppLogger.debug("Recorder", "Encodings end successfully.");
                RecordSettings recorder = (RecordSettings) target;
                recorder.finish(recorder.outputOptions);
                break;
            case 19:
                EncoderState state = (EncoderState) value;
                break;
            case 24:
                Void ignored = (Void) value;
                break;
            // Stamps the buffer with the current clock time and submits it. Its completion future
            // is then watched by a kind-24 handler wrapping this one, so a failed submit is
            // reported to the session.
            default:
                InputBuffer buffer = (InputBuffer) value;
                VideoEncoderSession session = (VideoEncoderSession) target;
                // getClass() on a null encoder handle throws NullPointerException, so a session
                // without an encoder stops here before the buffer is touched.
                session.encoderHandle.getClass();
                long timestamp = Clock.now();
                // A buffer already submitted or cancelled is rejected both before and after the
                // timestamp is written, so a stale buffer is never marked ready.
                if (buffer.submitted.get()) {
                    throw new IllegalStateException("The buffer is submitted or canceled.");
                }

                // A negative clock value fails with IllegalArgumentException before it reaches the
                // buffer.
                Preconditions.checkArgument(timestamp >= 0L);
                buffer.timestamp = timestamp;
                if (buffer.submitted.get()) {
                    throw new IllegalStateException("The buffer is submitted or canceled.");
                }

                buffer.ready = true;
                buffer.submit();
                FutureUtils.addCallback(FutureUtils.toListenable(buffer.future), new TaggedHandler(this, 24), session.executor);
        }
    }

    @Override
    public Object retrieveValue(OrderSelection subscriber, Object def) {
        return StringFormatter.retrieveValue(this, subscriber, def);
    }

    /**
     * Failure callback whose branch follows kind and mirrors onSuccess: recording end, encoder
     * configuration, buffer submission, or buffer acquisition.
     */
    @Override
    public void onFailure(Throwable throwable) {
        switch (kind) {
            case 18:
                RecordSettings recorder = (RecordSettings) target;
                // A recording must be in progress for it to be finished with an error, and the
                // check throws if none is.
                Preconditions.checkState(recorder.inProgress != null, "In-progress recording shouldn't be null");
                recorder.inProgress.getClass();
                AppLogger.debug("Recorder", "Encodings end with error: " + throwable);
                int errorCode;
                // Finishes with code 8 when no earlier error was recorded, and code 6 when one
                // was.
                if (recorder.lastError == null) {
                    errorCode = 8;
                } else {
                    errorCode = 6;
                }

                recorder.finish(errorCode);
                break;
            case 19:
                AppLogger.error("VideoEncoderSession", "VideoEncoder configuration failed.", throwable);
                ((EncoderSession) target).release();
                break;
            // Here target is the handler created in onSuccess, so the session is one level down.
            // Codec exceptions are reported with error type 1 and everything else with type 0.
            case 24:
                if (throwable instanceof MediaCodec.CodecException) {
                    VideoEncoderSession session = (VideoEncoderSession) ((TaggedHandler) target).target;
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) throwable;
                    session.getClass();
                    session.reportError(1, codecException.getMessage(), codecException);
                } else {
                    ((VideoEncoderSession) ((TaggedHandler) target).target).reportError(0, throwable.getMessage(), throwable);
                }
                break;

            // The default kind covers a failed attempt to acquire an input buffer.
            default:
                ((VideoEncoderSession) target).reportError(0, "Unable to acquire InputBuffer.", throwable);
                break;
        }
    }

    @Override
    public Object collectWithTransform(OrderSelection collector, Transformation transform) {
        return StringFormatter.collectWithTransform(this, collector, transform);
    }

    /**
     * Must run on the main thread. A call from any other thread is re-posted to the view's main
     * executor as a RunnableTask with this handler and the request, then handled there.
     */
    @Override
    public void onSurfaceRequested(SurfaceRequest surfaceRequest) {
        if (!CameraUiUtils.isMainThread()) {
            ContextCompat.getMainExecutor(((PreviewView) target).getContext())
                    .execute(new RunnableTask(16, this, surfaceRequest));
        } else {
            AppLogger.debug("PreviewView", "Surface requested by Preview.");
            SurfaceRequestDetails details = surfaceRequest.details;
            ((PreviewView) target).j = details.getSurface();
            ViewportHolder viewport = ((PreviewView) target).i;
            Rect cropRect = details.getCropInfo().toRect();
            viewport.getClass();
            Rational aspectRatio = new Rational(cropRect.width(), cropRect.height());
            // The crop rect is written under the viewport's own lock because other code may read
            // it concurrently.
            synchronized (viewport) {
                viewport.cropRect = cropRect;
            }

            // The request's callback is registered on the main executor with a FutureCombiner of
            // kind 4 holding these details and the request.
            surfaceRequest.registerCallback(
                    ContextCompat.getMainExecutor(((PreviewView) target).getContext()),
                    new FutureCombiner(this, details, surfaceRequest, 4)
            );
            // The current implementation is kept only when it is a SurfaceViewImpl and
            // PreviewView.b returns false. Otherwise b picks a new TextureViewImpl (true) or
            // SurfaceViewImpl (false).
            if (!(((PreviewView) target).c instanceof SurfaceViewImpl) || PreviewView.b(surfaceRequest, ((PreviewView) target).b)) {
                if (PreviewView.b(surfaceRequest, ((PreviewView) target).b)) {
                    TextureViewImpl textureImpl = new TextureViewImpl((PreviewView) target, ((PreviewView) target).e);
                    textureImpl.surfaceDetached = false;
                    textureImpl.pendingCompleter = new AtomicReference<>();
                    ((PreviewView) target).c = textureImpl;
                } else {
                    ((PreviewView) target).c = new SurfaceViewImpl((PreviewView) target, ((PreviewView) target).e);
                }
            }

            // The holder links the surface, field g and the chosen implementation. It is stored in
            // h and registered for transformation updates before the implementation receives the
            // request.
            TextureViewHolder adapter = new TextureViewHolder(details.getSurface(), ((PreviewView) target).g, ((PreviewView) target).c);
            ((PreviewView) target).h.set(adapter);
            details.getTransformation().addCallbackOnExecutor(ContextCompat.getMainExecutor(((PreviewView) target).getContext()), adapter);
            ((PreviewView) target).c.onSurfaceRequested(surfaceRequest, new FutureCombiner(this, adapter, details, 5));
            // The child view d is added only if it is not already attached, so repeated requests
            // do not add it twice.
            if (((PreviewView) target).indexOfChild(((PreviewView) target).d) == -1) {
                ((PreviewView) target).addView(((PreviewView) target).d);
            }

        }
    }

    @Override
    public Transformation mapFlow(OrderSelection collector) {
        return StringFormatter.mapFlow(this, collector);
    }

    @Override
    public Set getSubscribers() {
        return StringFormatter.getSubscribers(this);
    }

    /**
     * General form used for most roles: the caller chooses which target type matches the kind.
     */
    public TaggedHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 2 target: on API 25 and later it wraps the content in InputContentInfoWrapper, and on
     * older releases it holds the same three values in a CompleterTask.
     */
    public TaggedHandler(
            Uri contentUri,
            ClipDescription description,
            Uri linkUri
    ) {
        this.kind = 2;
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new InputContentInfoWrapper(contentUri, description, linkUri);
        } else {
            this.target = new CompleterTask(contentUri, description, linkUri);
        }
    }

    /**
     * Builds its own target from kind: 1 gives a version-specific callback bound to this handler,
     * and 10 gives the LargeJpegImageQuirk used by getJpegEndOffset.
     */
    public TaggedHandler(int kind) {
        this.kind = kind;

        switch (kind) {
            case 1:
                if (Build.VERSION.SDK_INT >= 26) {
                    this.target = new VersionedCallbackV26(this);
                } else {
                    this.target = new VersionedCallbackLegacy(this);
                }
                break;
            case 10:
                this.target = (LargeJpegImageQuirk) QuirkRegistry.instance.getQuirk(LargeJpegImageQuirk.class);
                break;
            // Kind 20 leaves target null, so every method that casts and dereferences target fails
            // on such a handler.
            case 20:
                break;
            // Any other kind gets a ChoiceListener with a fresh lock object that is not shared
            // with other instances.
            default:
                Object lock = new Object();
                this.target = new ChoiceListener(lock);
        }
    }

    /**
     * Kind 11 holds the IncorrectJpegMetadataQuirk from the given provider.
     */
    public TaggedHandler(QuirkProvider provider) {
        kind = 11;
        target = (IncorrectJpegMetadataQuirk) provider.getQuirk(IncorrectJpegMetadataQuirk.class);
    }

    /**
     * Kind 29 only stores the value, and no method shown here reads it.
     */
    public TaggedHandler(Serializable serializable) {
        kind = 29;
        target = (Serializable) serializable;
    }

    /**
     * Kind 16 supplies the initializer array that l() searches by class.
     */
    public TaggedHandler(InitializerEntry[] initializers) {
        kind = 16;
        this.target = initializers;
    }

    /**
     * Kind 17 prepares the CompleterTask read by buildOutputOptions. Both limits are 0L rather
     * than null, so only the file decides whether that check passes.
     */
    public TaggedHandler(File file) {
        kind = 17;
        CompleterTask completerTask = new CompleterTask(4);
        completerTask.fileSizeLimit = 0L;
        completerTask.durationLimitMillis = 0L;
        target = completerTask;
        completerTask.file = file;
    }

    /**
     * Kind 13 wraps the TextView in a TextViewHelper.
     */
    public TaggedHandler(TextView target) {
        kind = 13;
        this.target = new TextViewHelper(target);
    }

    /**
     * Kind 12 wraps the EditText in a FetchTask.
     */
    public TaggedHandler(EditText editor) {
        kind = 12;
        this.target = new FetchTask(editor);
    }

}
