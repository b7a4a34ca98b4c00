/*
 * Runs one of several camera actions on whatever thread executes it, with the action picked by the
 * kind field. Kind 0 performs a USB soft reset and posts the outcome to the fragment's main
 * handler. Kind 1 finishes a saved USB photo: it passes an existing file to CloseUtils.removeFile,
 * inserts a repository record, logs analytics and posts a follow-up task. Kind 2 releases a
 * TextureViewImpl surface. Kinds 3 to 5 forward capture callbacks, and any other kind binds a use
 * case. The four Object fields are cast differently for each kind, so the constructor arguments
 * must match the kind.
 */
package app.galneto;

import app.analytics.Analytics;
import app.camera.SurfaceHandle;
import app.concurrent.SettableResult;
import app.crash.Logger;
import app.express.ExpressRepository;
import app.common.LogField;
import app.imageanalysis.CameraUseCases;
import app.imageanalysis.CloseUtils;
import app.imageanalysis.SurfaceProvisionRequest;
import app.imageanalysis.UseCaseCallback;
import app.logging.AppLogger;
import app.output.FileSource;
import app.pipeline.PreviewStreamSpec;
import app.session.RequestListener;
import text.StringFormatter;
import app.uvc.DeferredRunnable;
import intrinsics.Checks;
import preview.TextureViewImpl;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.miriza.sellerhelper.camera.usb.UsbSoftReset;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;

public final class CameraActionRunnable implements Runnable {

    // selects which of the actions below this instance performs
    public final int kind;
    /**
     * Holds the Context for kind 0, the saved File for kind 1, the TextureViewImpl for kind 2, the
     * RequestListener for kinds 3 to 5, and the CameraUseCases for any other kind.
     */
    public final Object owner;
    /**
     * Holds the string handed to DeferredRunnable for kind 0, the order for kind 1, the
     * SurfaceProvisionRequest for kind 2, the capture result or failure for kinds 3 to 5, and the
     * UseCaseCallback otherwise.
     */
    public final Object value;
    /**
     * Holds the UsbDevice for kind 0, the memo for kind 1, the Surface for kind 2, the
     * CameraCaptureSession for kinds 3 to 5, and the FileSource otherwise.
     */
    public final Object extra;
    /**
     * Holds the UsbCameraFragment for kinds 0 and 1, the SettableResult for kind 2, the
     * CaptureRequest for kinds 3 to 5, and the Executor otherwise.
     */
    public final Object target;

    /**
     * Fixes kind to 1; the spec argument is accepted but not stored.
     */
    public CameraActionRunnable(File file, PreviewStreamSpec spec, String order, String memo, UsbCameraFragment fragment) {
        this.kind = 1;
        this.owner = file;
        this.value = order;
        this.extra = memo;
        this.target = fragment;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        Object obj2 = this.owner;
        Object obj3 = this.value;
        Object obj4 = this.extra;
        switch (this.kind) {
            case 0: {
                boolean ready = UsbSoftReset.ready;
                Context applicationContext = ((Context) obj2).getApplicationContext();
                Checks.checkExpressionValue(applicationContext, "getApplicationContext(...)");
                // The reset runs on the current thread, and only its boolean result moves to the
                // main thread, inside a DeferredRunnable of kind 2.
                boolean reset = UsbSoftReset.reset(applicationContext, (UsbDevice) obj4);
                UsbCameraFragment fragment = (UsbCameraFragment) obj;
                fragment.mainHandler.post(new DeferredRunnable(2, fragment, (String) obj3, reset));
                return;
            }
            case 1: {
                String str = (String) obj3;
                String memo = (String) obj4;
                File file = (File) obj2;
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) obj;
                // Any failure here is swallowed, so the record insert below still runs.
                if (file.exists()) {
                    try {
                        Context requireContext = usbCameraFragment.requireContext();
                        Checks.checkExpressionValue(requireContext, "requireContext(...)");
                        CloseUtils.removeFile(file, requireContext);
                    } catch (Throwable unused) {
                    }
                }
                try {
                    SimpleDateFormat dateFormat = ExpressRepository.dateFormat;
                    Context requireContext2 = usbCameraFragment.requireContext();
                    Checks.checkExpressionValue(requireContext2, "requireContext(...)");
                    String absolutePath = file.getAbsolutePath();
                    Checks.checkExpressionValue(absolutePath, "getAbsolutePath(...)");
                    Context requireContext3 = usbCameraFragment.requireContext();
                    Checks.checkExpressionValue(requireContext3, "requireContext(...)");
                    // The tag index comes from the "galneto_settings" preferences and falls back
                    // to 0 when unset. Any throwable is ignored, so the analytics and the
                    // follow-up post always run.
                    ExpressRepository.insertRecord(requireContext2, absolutePath, str, "USB摄像头", false, 0,
                            requireContext3.getApplicationContext().getSharedPreferences("galneto_settings", 0)
                            .getInt("tag_index", 0), memo);
                } catch (Throwable unused2) {
                }
                String str2 = StringFormatter.concat("USB 照片保存完成 file=", file.getName(), " order=", str,
                        " memo=").append(memo).toString();
                String name = file.getName();
                // A null order or memo becomes an empty string before it is put into a LogField.
                if (str == null) {
                    str = "";
                }
                if (memo == null) {
                    memo = "";
                }
                Analytics.logEvent(new LogField("file", name), new LogField("order", str), new LogField("memo", memo));
                File logDirectory = Logger.logDirectory;
                Checks.checkParameter(str2, "msg");
                // Posting to the main handler keeps the follow-up UsbCameraTask of kind 6 on the
                // UI thread.
                usbCameraFragment.mainHandler.post(new UsbCameraTask(usbCameraFragment, 6));
                return;
            }
            case 2: {
                TextureViewImpl textureViewImpl = (TextureViewImpl) obj2;
                textureViewImpl.getClass();
                AppLogger.log("TextureViewImpl", "Safe to release surface.");
                // The handle is released and cleared before the Surface itself is released.
                SurfaceHandle surfaceHandle = textureViewImpl.surfaceHandle;
                if (surfaceHandle != null) {
                    surfaceHandle.release();
                    textureViewImpl.surfaceHandle = null;
                }
                ((Surface) obj4).release();
                // Clears the pending future and request only if they are still the ones this
                // runnable was built with, so a newer request set in the meantime stays in place.
                if (textureViewImpl.surfaceFuture == (SettableResult) obj) {
                    textureViewImpl.surfaceFuture = null;
                }
                if (textureViewImpl.surfaceRequest == ((SurfaceProvisionRequest) obj3)) {
                    textureViewImpl.surfaceRequest = null;
                }
                return;
            }
            case 3:
                ((CameraCaptureSession.CaptureCallback) ((RequestListener) obj2).listener).onCaptureCompleted((CameraCaptureSession) obj4, (CaptureRequest) obj, (TotalCaptureResult) obj3);
                return;
            case 4:
                ((CameraCaptureSession.CaptureCallback) ((RequestListener) obj2).listener).onCaptureProgressed((CameraCaptureSession) obj4, (CaptureRequest) obj, (CaptureResult) obj3);
                return;
            case 5:
                ((CameraCaptureSession.CaptureCallback) ((RequestListener) obj2).listener).onCaptureFailed((CameraCaptureSession) obj4, (CaptureRequest) obj, (CaptureFailure) obj3);
                return;
            default:
                ((CameraUseCases) obj2).bindUseCase((FileSource) obj4, (Executor) obj, (UseCaseCallback) obj3);
                return;
        }
    }

    /**
     * The arguments arrive as owner, extra, target, value, kind, which differs from the order of
     * the field declarations.
     */
    public CameraActionRunnable(Object owner, Object extra, Object target, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.target = target;
        this.value = value;
    }
}
