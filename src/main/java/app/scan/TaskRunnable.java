/*
 * A single Runnable that stores a type code and four untyped slots, and whose run method switches
 * on the type. Type 0 rotates a Bitmap if asked, decodes it with ScanUtil and reports through a
 * ScanTask. Type 1 rechecks USB permission, then either proceeds or requests again with a higher
 * attempt count. Type 2 updates a download progress dialog, and type 3 forwards an error code,
 * message and cause to a host. Any other type, which the MediaCodec constructor sets to 4, handles
 * one codec output buffer. The casts in run assume the slots were filled to match the type, which
 * the dedicated constructors do and the generic one leaves to its caller.
 */
package app.scan;

import app.galneto.UsbCameraFragment;
import app.galneto.UsbPermissionReceiver;
import app.uvc.DeferredCallback;
import app.crash.Logger;

import V.u_2;
import V.v_2;
import V.x_2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Preconditions;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import result.ErrorResult;

/**
 * 多用途 Runnable，按 {@link #type} 分派到各自的处理分支。
 */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run; target, value, payload and extra change meaning with it.
     */
    public final int type;
    public final Object target;
    public final int value;
    public final Object payload;
    public final Object extra;

    /**
     * Types 0 and 3 have no dedicated constructor; the caller must pass objects of the classes
     * that branch casts to, or run throws ClassCastException.
     */
    public TaskRunnable(Object target, int value, Object payload, Object extra, int type) {
        this.type = type;
        this.target = target;
        this.value = value;
        this.payload = payload;
        this.extra = extra;
    }

    public TaskRunnable(AlertDialog target, ProgressBar payload, int value, TextView extra) {
        this.type = 2;
        this.target = target;
        this.payload = payload;
        this.value = value;
        this.extra = extra;
    }

    /**
     * The callback is stored in payload and the device in extra, matching the casts in the type-1
     * branch.
     */
    public TaskRunnable(UsbCameraFragment target, UsbPermissionReceiver payload, int value, DeferredCallback extra, UsbDevice device) {
        this.type = 1;
        this.target = target;
        this.value = value;
        this.payload = extra;
        this.extra = device;
    }

    /**
     * Type 4 has no case label of its own and is handled by the default branch.
     */
    public TaskRunnable(v_2 target, MediaCodec.BufferInfo payload, MediaCodec extra, int value) {
        this.type = 4;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                HmsScanEngine engine = (HmsScanEngine) target;
                int rotation = value;
                Bitmap source = (Bitmap) payload;
                ScanTask cb = (ScanTask) extra;
                if (engine.closed) {
                    return;
                }
                try {
                    Bitmap bitmap = source;
                    // postRotate takes degrees; for 90 or 270 the copy has swapped sides, and
                    // those rotated sizes go to toScanHit.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        bitmap = bmp;
                    }
                    Context ctx = engine.context;
                    // code128Only limits decoding to CODE128; otherwise QR codes are accepted too,
                    // and photo mode is requested for still bitmaps.
                    HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions
                            .Creator()
                            .setHmsScanTypes(engine.code128Only ? HmsScanBase.CODE128_SCAN_TYPE : (HmsScanBase.QRCODE_SCAN_TYPE | HmsScanBase.CODE128_SCAN_TYPE))
                            .setPhotoMode(true)
                            .create();
                    HmsScan[] hit = ScanUtil.decodeWithBitmap(ctx, bitmap, options);
                    cb.onResult(HmsScanEngine.toScanHit(hit, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
                } catch (Throwable t) {
                    if (engine.closed) {
                        return;
                    }
                    cb.handleError(t);
                }
                return;
            }
            case 1: {
                UsbDevice device = (UsbDevice) extra;
                UsbCameraFragment fragment = (UsbCameraFragment) target;
                // With no binding, neither proceed nor a retry happens for this attempt.
                if (fragment.binding == null) {
                    return;
                }
                Object checkResult;
                try {
                    Object systemService = fragment.requireContext().getSystemService("usb");
                    UsbManager manager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
                    // A missing UsbManager counts as no permission, and a thrown exception is
                    // mapped to ErrorResult and then to false.
                    checkResult = manager != null ? manager.hasPermission(device) : false;
                } catch (Throwable t) {
                    checkResult = new ErrorResult(t);
                }
                if (checkResult instanceof ErrorResult) {
                    checkResult = Boolean.FALSE;
                }
                boolean hasPermission = ((Boolean) checkResult).booleanValue();
                int attempt = value;
                StringBuilder message = new StringBuilder("USB 权限复核 attempt=");
                message.append(attempt);
                message.append(" hasPermission=");
                message.append(hasPermission);
                Logger.d("CAM", "UsbCameraFragment.ensureUsbPermission", message.toString());
                DeferredCallback callback = (DeferredCallback) payload;
                if (hasPermission) {
                    callback.proceed();
                    return;
                } else {
                    // Retries with the count raised by one, e.g. attempt 2 calls
                    // requestUsbPermission(device, 3, callback); no limit is applied here.
                    fragment.requestUsbPermission(device, attempt + 1, callback);
                    return;
                }
            }
            case 2: {
                AlertDialog dialog = (AlertDialog) target;
                ProgressBar progressBar = (ProgressBar) payload;
                int progress = value;
                TextView textView = (TextView) extra;
                // A dismissed dialog skips the update instead of touching its views.
                if (!dialog.isShowing()) {
                    return;
                }
                progressBar.setProgress(progress);
                // Builds text such as "已下载 42%" from the same integer set on the bar.
                StringBuilder label = new StringBuilder("已下载 ");
                label.append(progress);
                label.append("%");
                textView.setText(label.toString());
                return;
            }
            case 3: {
                x_2 host = (x_2) target;
                int errorCode = value;
                String message = (String) payload;
                Throwable cause = (Throwable) extra;
                // Passes code, message and cause through unchanged.
                host.d(errorCode, message, cause);
                return;
            }
            default: {
                v_2 handler = (v_2) target;
                MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) payload;
                MediaCodec codec = (MediaCodec) extra;
                int index = value;
                x_2 host = handler.k;
                // When handler.j is set, the buffer is only logged and neither forwarded nor
                // released in this branch.
                if (handler.j) {
                    m.c_2.w(host.a, "Receives frame after codec is reset.");
                    return;
                }
                // States 0, 7 and 8 return without handling the buffer, states 1 to 6 process it,
                // and any other value throws.
                switch (r.v_2.k(host.D)) {
                    case 7:
                    case 8:
                    case 0:
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        V.m_2 listener;
                        Executor executor;
                        // Listener and executor are read together under host.b so the pair is
                        // consistent for this buffer.
                        synchronized (host.b) {
                            listener = host.r_3;
                            executor = host.s;
                        }
                        // handler.c makes the listener task post at most once per handler; an
                        // executor rejection is logged, not rethrown.
                        if (!handler.c) {
                            handler.c = true;
                            try {
                                Objects.requireNonNull(listener);
                                executor.execute(new u_2(listener, 0));
                            } catch (RejectedExecutionException rejected) {
                                m.c_2.o(host.a, "Unable to post to the supplied executor.", rejected);
                            }
                        }
                        // When handler.a rejects the buffer, it goes straight back to the codec
                        // without rendering, because the false argument tells releaseOutputBuffer
                        // not to render.
                        if (handler.a(info)) {
                            // handler.d limits this timestamp diagnostic to the first accepted
                            // buffer.
                            if (!handler.d) {
                                handler.d = true;
                                StringBuilder timestampLog = new StringBuilder("data timestampUs = ");
                                timestampLog.append(info.presentationTimeUs);
                                timestampLog.append(", data timebase = ");
                                timestampLog.append(host.p);
                                timestampLog.append(", current system uptimeMs = ");
                                timestampLog.append(SystemClock.uptimeMillis());
                                timestampLog.append(", current system realtimeMs = ");
                                timestampLog.append(SystemClock.elapsedRealtime());
                                m.c_2.m(host.a, timestampLog.toString());
                            }
                            long baseTimestamp = host.u;
                            // A positive host.u is subtracted, e.g. 5000000 minus base 1000000
                            // gives 4000000; zero or negative leaves the time as is.
                            long presentationTimeUs = baseTimestamp > 0 ? info.presentationTimeUs - baseTimestamp : info.presentationTimeUs;
                            MediaCodec.BufferInfo outInfo;
                            // An adjusted time gets a fresh BufferInfo instead of changing the
                            // codec's own object, and it must be strictly later than handler.g,
                            // the last forwarded time.
                            if (info.presentationTimeUs != presentationTimeUs) {
                                Preconditions.checkState(presentationTimeUs > handler.g, null);
                                outInfo = new MediaCodec.BufferInfo();
                                outInfo.set(info.offset, info.size, presentationTimeUs, info.flags);
                            } else {
                                outInfo = info;
                            }
                            handler.g = outInfo.presentationTimeUs;
                            try {
                                // A codec failure is reported through host.b with code 1, and the
                                // end-of-stream checks are skipped for this buffer.
                                handler.c(new V.j_2(codec, index, outInfo), listener, executor);
                            } catch (MediaCodec.CodecException codecError) {
                                host.b(1, codecError.getMessage(), codecError);
                                return;
                            }
                        } else {
                            try {
                                host.e.releaseOutputBuffer(index, false);
                            } catch (MediaCodec.CodecException codecError) {
                                host.b(1, codecError.getMessage(), codecError);
                                return;
                            }
                        }
                        // When handler.e is set, handler.b() is not called, even on end of stream.
                        if (handler.e) {
                            return;
                        }
                        // Flag 4 is BUFFER_FLAG_END_OF_STREAM; without it, handler.b() runs only
                        // when handler.b and host.B are true and the time exceeds the upper end of
                        // host.t.
                        if (!((info.flags & 4) != 0)) {
                            if (!handler.b) {
                                return;
                            }
                            if (!host.B || info.presentationTimeUs <= ((Number) host.t.getUpper()).longValue()) {
                                return;
                            }
                        }
                        handler.b();
                        return;
                    default:
                        throw new IllegalStateException("Unknown state: ".concat(A.h_2.Q(host.D)));
                }
            }
        }
    }
}
