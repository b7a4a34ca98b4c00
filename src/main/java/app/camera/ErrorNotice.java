/*
 * Runs one deferred job chosen by kind. The types of first and second depend on that kind, so a
 * wrong pairing fails with a ClassCastException inside run. Kind 14 chains into kind 12: it
 * releases the USB engine on the background thread, then posts a kind-12 notice with a fresh
 * device list to the fragment's main handler, so the reopen always runs on the main thread after
 * the release. Any unmatched kind falls to the default toast.
 */
package app.camera;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import app.camera.util.CameraUiUtils;
import app.crash.CrashCatcher;
import app.crash.Logger;
import app.galneto.UsbCameraFragment;
import app.imageanalysis.CameraUseCases;
import video.CaptureError;
import video.FrameAnalyzer;

/**
 * A notice or follow-up step posted to a thread, by kind:
 * 7 (own thread) sends the crash report the last run left and deletes its file once sent;
 * 8 (main) a built-in recording ended in an error; 9 (main) the CameraX provider is ready: binds
 * preview, photo and video to the built-in camera screen; 12 (main) retries opening the USB camera
 * found in the device list; 13 (main) a photo could not be saved; 14 (fragment's background
 * executor) releases the USB camera and reopens it; 21 (main) the contact image could not be
 * loaded; 29 (main) a toast.
 */
public final class ErrorNotice implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ErrorNotice(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                String crashText = (String) first;
                File crashFile = (File) second;
                try {
                    CrashCatcher.uploadCrash(crashText, "previous-run");
                    // The file is deleted only after the upload returns. If delete itself fails,
                    // it returns false without throwing and the report stays on disk.
                    crashFile.delete();
                } catch (Throwable t) {
                    // Not sent: the file stays and the next start tries again.
                    Logger.w("CrashCatcher", "crash report not sent: " + t.getMessage());
                }
                return;
            }
            case 8: {
                BuiltInCameraActivity activity = (BuiltInCameraActivity) first;
                CaptureError event = (CaptureError) second;
                CameraUiUtils.showToast(activity, "录制失败（错误码 " + event.errorCode + "）", true);
                return;
            }
            case 9: {
                BuiltInCameraActivity activity = (BuiltInCameraActivity) second;
                // The provider may become ready after the screen has closed, so binding to a
                // finishing or destroyed activity is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    // If the future is not yet done, get blocks the calling thread. A failed
                    // future throws an ExecutionException, which is caught below along with any
                    // bind error.
                    ProcessCameraProvider provider = (ProcessCameraProvider) ((Future) first).get();
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(activity.previewView.getSurfaceProvider());
                    CameraUseCases capture = new CameraUseCases();
                    FrameAnalyzer video = new FrameAnalyzer(new Recorder.Builder().build());
                    // Clears previously bound use cases so that this bind replaces them instead of
                    // adding to them.
                    provider.unbindAll();
                    provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, video);
                    // Both fields are assigned only after bindToLifecycle returns, so a failed
                    // bind leaves their earlier values in place.
                    activity.cameraHolder = capture;
                    activity.frameAnalyzer = video;
                } catch (Throwable t) {
                    Logger.w("CAM", "built-in camera bind failed", t);
                    CameraUiUtils.showToast(activity, "相机启动失败：" + t.getMessage(), true);
                }
                return;
            }
            case 12: {
                UsbCameraFragment fragment = (UsbCameraFragment) first;
                List devices = (List) second;
                // A detached fragment or an empty list opens nothing, and only the first listed
                // device is ever tried.
                if (fragment.isAdded() && !devices.isEmpty()) {
                    fragment.openUsbDevice((UsbDevice) devices.get(0));
                }
                return;
            }
            case 13: {
                UsbCameraFragment fragment = (UsbCameraFragment) first;
                Throwable error = (Throwable) second;
                Logger.w("CAM", "photo save failed", error);
                if (fragment.isAdded()) {
                    fragment.showToast(1, "照片保存失败：" + error.getMessage());
                }
                return;
            }
            case 14: {
                // first is the watchdog that asked for the reopen.
                UsbCameraFragment fragment = (UsbCameraFragment) second;
                try {
                    // A release failure is only logged, so the reopen below is still posted.
                    fragment.engine.release();
                } catch (Throwable t) {
                    Logger.w("CAM", "releaseForReopen failed", t);
                }
                // The device list is read here on the background thread after the release attempt,
                // and the open itself runs on the main thread as kind 12.
                fragment.mainHandler.post(new ErrorNotice(12, fragment, fragment.engine.getDeviceList()));
                return;
            }
            case 21: {
                Dialog dialog = (Dialog) first;
                Context context = (Context) second;
                // Checking isShowing first means a dialog that is already closed is left alone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                CameraUiUtils.showToast(context, "图片加载失败，请检查网络后重试", false);
                return;
            }
            default:
                // Every unlisted kind, 29 included, lands here and needs first to be a Context and
                // second the message text.
                CameraUiUtils.showToast((Context) first, (String) second, false);
        }
    }
}
