/*
 * Implements the one-argument callback l_2 for several unrelated callers, with kind choosing how
 * the argument and target are read. Kind 0 reacts to an activation result in AuthActivity: it
 * enters the main screen, repairs local authorization state, or shows an error. Kind 1 turns a USB
 * interface index into its class code as text. Kind 2 decides what a scanned barcode does to
 * UsbCameraFragment's photo capture or recording, using that fragment's last-scan time and code as
 * shared state. Kind 3 is a filter that keeps video records created at or after the target string,
 * and any other kind opens a tapped record in RecordsFragment.
 */
package app.auth;

import android.view.View;
import app.camera.util.CameraUiUtils;

import D.j_2;

import future.StopDelayTask;

import app.galneto.ConnectionMode;
import app.galneto.CaptureMode;
import app.galneto.CameraTask;
import app.galneto.ToneReleaser;
import app.galneto.UsbCameraFragment;

import T2.g_2;

import app.auth2.ActivationResult;
import app.auth2.AuthManager;
import app.auth2.SecurityUtils;

import app.crash.Logger;

import app.express.ExpressRecord;

import app.files.RecordsFragment;

import app.scan.BarcodeScanProcessor;

import app.databinding.CameraLayoutBinding;

import logging.LogHolder;

import e.f;

import f3.l_2;

import g3.h_2;

import n3.n_2;

import r.v_2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.ToneGenerator;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.miriza.sellerhelper.MainActivity;
import com.miriza.sellerhelper.R;
import com.miriza.sellerhelper.ui.auth.AuthActivity;

import java.io.File;
import java.text.SimpleDateFormat;

// One callback class for several call sites, selected by kind.
public final class ScanAndAuthHandler implements l_2 {
    /**
     * Kinds 0 to 3 have their own cases, and every other value is the record-open handler.
     */
    public final int kind;
    /**
     * Cast according to kind: AuthActivity, UsbDevice, UsbCameraFragment, the cutoff String, or
     * RecordsFragment.
     */
    public final Object target;

    public ScanAndAuthHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** BarcodeScanProcessor's callback for an accepted code: kind 2. */
    public final void onCodeFound(String code) {
        // Only a kind 2 handler accepts a String here. Kinds 0, 1 and 3 cast the argument to
        // another type and would throw.
        f(code);
    }

    @Override
    public final Object f(Object obj) {
        boolean z = true;
        switch (this.kind) {
            case 0:
                ActivationResult r = (ActivationResult) obj;
                int defaultMode = AuthActivity.DEFAULT_MODE;
                h_2.e(r, "r");
                AuthActivity authActivity = (AuthActivity) this.target;
                // The result can arrive after the activity has closed. In that case nothing is
                // shown, but the call still returns normally.
                if (!authActivity.isFinishing() && !authActivity.isDestroyed()) {
                    // Verifying is cleared before any branch, so every outcome ends it.
                    authActivity.setVerifying(false);
                    if (r.activated) {
                        final AuthManager authManager = AuthManager.INSTANCE;
                        boolean needsActivation = authManager.needsActivation(authActivity);
                        Logger.debug("AUTH", "AuthActivity.onActivated", "激活成功 manage=" + authActivity.isManageMode() + " needsActivation=" + needsActivation + " 自检: " + authManager.describeState(authActivity));
                        // The server confirmed activation while local state still says activation
                        // is needed. So verified_at and max_seen_date are both set to the current
                        // date and the restriction keys are cleared.
                        if (needsActivation) {
                            SimpleDateFormat dateFormat = SecurityUtils.dateFormat;
                            final String currentDate = SecurityUtils.currentDate();
                            Context applicationContext = authActivity.getApplicationContext();
                            SharedPreferences.Editor editor = applicationContext.getSharedPreferences("galneto_auth", 0).edit();
                            h_2.b(editor);
                            authManager.putEncrypted(authActivity, editor, "verified_at", currentDate);
                            authManager.putEncrypted(authActivity, editor, "max_seen_date", currentDate);
                            editor.putBoolean("auth_restricted", false);
                            editor.remove("auth_restrict_reason");
                            editor.remove("auth_restrict_gen");
                            // commit writes synchronously, so the needsActivation value logged
                            // next already reflects the repaired values.
                            editor.commit();
                            Logger.debug("AUTH", "AuthManager.repairAfterServerConfirm", "兜底修复完成 needsActivation=" + authManager.needsActivation(authActivity));
                        }
                        CameraUiUtils.showToast(authActivity, "激活成功", false);
                        if (authActivity.isManageMode()) {
                            // Manage mode returns -1 (RESULT_OK) to its caller. Otherwise
                            // MainActivity starts with 268468224, which is FLAG_ACTIVITY_NEW_TASK
                            // plus FLAG_ACTIVITY_CLEAR_TASK, so the auth screen leaves the back
                            // stack.
                            authActivity.setResult(-1);
                            authActivity.finish();
                        } else {
                            Intent addFlags = new Intent(authActivity, MainActivity.class).addFlags(268468224);
                            h_2.d(addFlags, "addFlags(...)");
                            authActivity.startActivity(addFlags);
                            authActivity.finish();
                        }
                    } else if (r.invalidToken) {
                        f alertBuilder = new f(authActivity);
                        e.b_2 alertController = (e.b_2) alertBuilder.c;
                        alertController.d = "时间校验失败";
                        String str = "本机当前时间不准确，请将系统日期时间改为自动设置后重试。";
                        String str2 = r.serverTime;
                        if (str2 != null) {
                            str = str.concat("\n\n服务器时间：" + str2);
                        }
                        alertController.f = str;
                        alertBuilder.e("知道了", null);
                        alertBuilder.h();
                    } else {
                        String str3 = r.msg;
                        if (r.networkError) {
                            // On a network error, a normal launch still enters the main screen
                            // offline if the stored code passes isAuthCodeValid. Manage mode
                            // always shows the error instead.
                            if (!authActivity.isManageMode() && AuthManager.INSTANCE.isAuthCodeValid(authActivity)) {
                                CameraUiUtils.showToast(authActivity, "网络异常，已离线进入", true);
                                Intent addFlags2 = new Intent(authActivity, MainActivity.class).addFlags(268468224);
                                h_2.d(addFlags2, "addFlags(...)");
                                authActivity.startActivity(addFlags2);
                                authActivity.finish();
                            } else {
                                n3.e_2 pattern = LogHolder.pattern;
                                Logger.debug("AUTH", "AuthActivity.handleResult", "网络失败 msg=".concat(str3 != null ? str3 : "-"));
                                // str4 stays empty when there is no message, so the status shows
                                // only the base text.
                                String str4 = "";
                                if (str3 != null) {
                                    String wrapped = A.h_2.J("\n(", str3, ")");
                                    if (wrapped != null) {
                                        str4 = wrapped;
                                    }
                                }
                                authActivity.showStatus("服务暂时不可用，请检查网络是否正常".concat(str4), true);
                            }
                        } else if (str3 != null) {
                            String str5 = r.url;
                            // isEmpty only chooses the marker written to the log, and a null URL
                            // counts as empty.
                            boolean isEmpty = str5 != null ? n3.f.K(str5) : true;
                            Logger.debug("AUTH", "AuthActivity.handleResult", v_2.e("服务端返回 msg=", str3, " url=", isEmpty ? "-" : "有"));
                            // The status line is cleared first. When there is no URL, it is then
                            // replaced by the server message.
                            authActivity.showStatus(null, true);
                            if (str5 != null && !n3.f.K(str5)) {
                                f alertBuilder2 = new f(authActivity);
                                e.b_2 alertController2 = (e.b_2) alertBuilder2.c;
                                alertController2.f = str3;
                                // The positive button reuses DialogClickListener kind 0 with this
                                // result, which opens r.url.
                                alertBuilder2.e("获取授权", new DialogClickListener(0, authActivity, r));
                                alertBuilder2.c("取消", null);
                                alertController2.k = false;
                                alertBuilder2.h();
                            } else {
                                authActivity.showStatus(str3, true);
                            }
                        } else {
                            // Fallback when the result is not activated, has no flag set and
                            // carries no message.
                            authActivity.showStatus("激活失败，请检查授权码是否正确", true);
                        }
                    }
                }
                return g_2.c;
            case 1:
                // obj must be an Integer interface index. The result is that interface's class
                // code in decimal, for example "14" for a USB video-class interface.
                return String.valueOf(((UsbDevice) this.target).getInterface(((Integer) obj).intValue()).getInterfaceClass());
            case 2:
                String str6 = (String) obj;
                h_2.e(str6, "code");
                UsbCameraFragment usbCameraFragment = (UsbCameraFragment) this.target;
                // Scans are ignored while no view binding exists or while cameraMode is NONE.
                if (usbCameraFragment.binding == null || usbCameraFragment.cameraMode == ConnectionMode.NONE) {
                    return g_2.c;
                }
                AuthManager authManager2 = AuthManager.INSTANCE;
                Context requireContext = usbCameraFragment.requireContext();
                h_2.d(requireContext, "requireContext(...)");
                // While authorization is restricted, a scan only shows the re-authorization toast
                // and leaves the last-scan state untouched.
                if (authManager2.needsActivation(requireContext)) {
                    // The message is only built and null-checked, not written anywhere.
                    String restrictedMsg = "授权受限，忽略扫码动作 code=".concat(str6);
                    File logDir = Logger.logDir;
                    h_2.e(restrictedMsg, "msg");
                    String string = usbCameraFragment.getString(R.string.scan_paused_reauth);
                    h_2.d(string, "getString(...)");
                    usbCameraFragment.showToast(0, string);
                    return g_2.c;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // j is the time since the last accepted scan. This method updates
                // lastPreviewMillis and getExecutor only for scans that pass the duplicate check,
                // so rejected scans never extend the windows below.
                long j = currentTimeMillis - usbCameraFragment.lastPreviewMillis;
                Context requireContext2 = usbCameraFragment.requireContext();
                h_2.d(requireContext2, "requireContext(...)");
                // Same-code repeat window, 10000 ms unless scan_interval_ms is set.
                long j2 = requireContext2.getApplicationContext().getSharedPreferences("galneto_settings", 0).getLong("scan_interval_ms", 10000L);
                if (usbCameraFragment.isRecording.get()) {
                    String maskCode = Logger.maskCode(str6);
                    boolean z2 = j < 3000;
                    String str7 = usbCameraFragment.customFileName;
                    Logger.debug("SCAN", "UsbCameraFragment.onBarcodeScanned", "录制中扫码 code=" + maskCode + " elapsed=" + j + "ms 全局保护=" + z2 + " 当前单号=" + Logger.maskCode(str7));
                }
                // Any code within 3000 ms of the last accepted scan is dropped without a toast or
                // duplicate report. For example, a new code 2500 ms after the last one is ignored,
                // while at 3200 ms it goes on.
                if (j < 3000) {
                    String guardMsg = "全局保护期拦截 code=" + str6 + " elapsed=" + j + "ms";
                    File logDir = Logger.logDir;
                    h_2.e(guardMsg, "msg");
                    return g_2.c;
                }
                // A duplicate is the same code as the last accepted one inside the window. With
                // 10000 ms, the same code at 6000 ms is a duplicate and at 11000 ms it is not. A
                // different code is never a duplicate.
                boolean z3 = str6.equals(usbCameraFragment.getExecutor) && j < j2;
                CaptureMode captureMode = usbCameraFragment.captureMode;
                CaptureMode captureMode2 = CaptureMode.PHOTO;
                // Photo mode passes each accepted code to capture.
                if (captureMode == captureMode2) {
                    if (z3) {
                        usbCameraFragment.reportDuplicateScan(str6, j, j2);
                    } else {
                        usbCameraFragment.lastPreviewMillis = currentTimeMillis;
                        usbCameraFragment.getExecutor = str6;
                        String photoMsg = v_2.e("扫码拍照 code=", str6, " mode=", usbCameraFragment.cameraMode.name());
                        File logDir = Logger.logDir;
                        h_2.e(photoMsg, "msg");
                        usbCameraFragment.capture(str6);
                    }
                } else {
                    boolean z4 = usbCameraFragment.isRecording.get();
                    ConnectionMode cameraType = usbCameraFragment.cameraMode;
                    // When no recording is running in video mode, an accepted code starts a
                    // recording for that code.
                    if (!z4) {
                        if (z3) {
                            usbCameraFragment.reportDuplicateScan(str6, j, j2);
                        } else {
                            usbCameraFragment.lastPreviewMillis = currentTimeMillis;
                            // The scan is stored as accepted before the repeat check below. So a
                            // code refused there still starts both the 3000 ms guard and the
                            // duplicate window.
                            usbCameraFragment.getExecutor = str6;
                            Context requireContext3 = usbCameraFragment.requireContext();
                            h_2.d(requireContext3, "requireContext(...)");
                            // With no_repeat_record on, a code is refused when its sanitized name
                            // already has a non-empty folder under the date directory. A sanitized
                            // name rejected by n3.f.K skips this check.
                            if (requireContext3.getApplicationContext().getSharedPreferences("galneto_settings", 0).getBoolean("no_repeat_record", false)) {
                                Context requireContext4 = usbCameraFragment.requireContext();
                                h_2.d(requireContext4, "requireContext(...)");
                                String sanitizeFileName = CameraUiUtils.sanitizeFileName(str6);
                                if (!n3.f.K(sanitizeFileName)) {
                                    File file = new File(CameraUiUtils.getDateDir(requireContext4), sanitizeFileName);
                                    if (file.exists() && file.isDirectory()) {
                                        File[] listFiles = file.listFiles();
                                        if (listFiles != null && !(listFiles.length == 0)) {
                                            String repeatMsg = "重复录制拦截 code=".concat(str6);
                                            File logDir = Logger.logDir;
                                            h_2.e(repeatMsg, "msg");
                                            // Fall back to a system tone when the hint player does not play.
                                            if (!UsbCameraFragment.restartPlayer(usbCameraFragment.hintPlayer)) {
                                                try {
                                                    // The tone plays for 300 ms and the generator is
                                                    // handed to ToneReleaser 500 ms later. Failures
                                                    // while creating or starting it are ignored, so the
                                                    // toast still shows.
                                                    ToneGenerator toneGenerator = new ToneGenerator(1, 80);
                                                    toneGenerator.startTone(26, 300);
                                                    usbCameraFragment.mainHandler.postDelayed(new ToneReleaser(toneGenerator, 1), 500L);
                                                } catch (Throwable th) {
                                                }
                                            }
                                            usbCameraFragment.showToast(0, "该单号今天已录制过");
                                            return g_2.c;
                                        }
                                    }
                                }
                            }
                            String startMsg = v_2.e("扫码开始录制 code=", str6, " mode=", cameraType.name());
                            File logDir = Logger.logDir;
                            h_2.e(startMsg, "msg");
                            // A code argument starts a recording. The stop path below calls
                            // handleRecordClick with null instead.
                            usbCameraFragment.handleRecordClick(str6);
                        }
                    } else {
                        Context requireContext5 = usbCameraFragment.requireContext();
                        h_2.d(requireContext5, "requireContext(...)");
                        // end_recording_mode, default 1, decides what a scan does while a
                        // recording runs.
                        int i = requireContext5.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("end_recording_mode", 1);
                        String str8 = usbCameraFragment.customFileName;
                        // z5 means the running recording has no code name and is logged as manual.
                        // z6 means the scanned code differs from the running one.
                        boolean z5 = str8 == null || n3.f.K(str8);
                        boolean z6 = !z5 && !str6.equals(str8);
                        // Entered when the recording has a name and either the same code was
                        // scanned or the mode is 0. The same code with any mode other than 2 stops
                        // recording. A different code in mode 0, or the same code in mode 2, only
                        // shows a hint. A different code in mode 1 or 2, or any code over a
                        // nameless recording, goes to the switch branch.
                        if (!z5 && (!z6 || i == 0)) {
                            if (str6.equals(str8) && i != 2) {
                                // The duplicate window also applies to stopping. Started with code
                                // A at 0 ms and the default 10000 ms window, scanning A at 6000 ms
                                // is reported as a duplicate, while scanning it at 11000 ms stops
                                // the recording.
                                if (z3) {
                                    usbCameraFragment.reportDuplicateScan(str6, j, j2);
                                } else {
                                    usbCameraFragment.lastPreviewMillis = currentTimeMillis;
                                    usbCameraFragment.getExecutor = str6;
                                    Context requireContext6 = usbCameraFragment.requireContext();
                                    h_2.d(requireContext6, "requireContext(...)");
                                    // Stop delay in seconds from original_stop_delay_sec, default
                                    // 2, passed through j_2.d with 0 and 5. A value of 0 or less
                                    // stops at once.
                                    int clamp = j_2.d(requireContext6.getApplicationContext().getSharedPreferences("galneto_settings", 0).getInt("original_stop_delay_sec", 2), 0, 5);
                                    String stopMode = clamp <= 0 ? "直接结束" : v_2.c("延迟", clamp, "秒");
                                    String modeName = cameraType.name();
                                    String stopMsg = v_2.g("扫码停止录制（", stopMode, "）code=", str6, " mode=").append(modeName).toString();
                                    File logDir = Logger.logDir;
                                    h_2.e(stopMsg, "msg");
                                    usbCameraFragment.beepPlayed = true;
                                    if (clamp <= 0) {
                                        if (usbCameraFragment.isRecording.get()) {
                                            usbCameraFragment.handleRecordClick(null);
                                        }
                                    } else if (!usbCameraFragment.closing) {
                                        usbCameraFragment.closing = true;
                                        // Before the countdown, queued reconnectTask runs are
                                        // removed, the error player restarts, the scan overlay is
                                        // hidden and the scanner is paused.
                                        usbCameraFragment.mainHandler.removeCallbacks(usbCameraFragment.reconnectTask);
                                        UsbCameraFragment.restartPlayer(usbCameraFragment.errorPlayer);
                                        CameraLayoutBinding cameraLayoutBinding = usbCameraFragment.binding;
                                        if (cameraLayoutBinding != null) {
                                            cameraLayoutBinding.scanOverlay.setVisibility(View.GONE);
                                        }
                                        BarcodeScanProcessor barcodeScanProcessor = usbCameraFragment.barcodeScanner;
                                        if (barcodeScanProcessor != null) {
                                            barcodeScanProcessor.setPaused(true);
                                        }
                                        // The delay reaches StopDelayTask kind 2 through the
                                        // holder's a field. The task is kept in pendingStopTask
                                        // before it is posted to the main handler.
                                        g3.l_2 delayRef = new g3.l_2(0);
                                        delayRef.a = clamp;
                                        StopDelayTask stopDelayTask2 = new StopDelayTask(2, usbCameraFragment, delayRef);
                                        usbCameraFragment.pendingStopTask = stopDelayTask2;
                                        usbCameraFragment.mainHandler.post(stopDelayTask2);
                                        h_2.e("延迟结束开始：" + clamp + "秒，扫码已暂停", "msg");
                                    }
                                }
                            } else {
                                // The hint uses hint_continuous_end for mode 0 and hint_save_end
                                // otherwise, passed through A.h_2.C before it is shown.
                                String string2 = i == 0 ? usbCameraFragment.getString(R.string.hint_continuous_end) : usbCameraFragment.getString(R.string.hint_save_end);
                                String withSuffix = A.h_2.C(string2, "结束");
                                String hintMsg = "扫到条码(" + str6 + ")当前结束方式(endMode=" + i + ")不响应，提示规则";
                                File logDir = Logger.logDir;
                                h_2.e(hintMsg, "msg");
                                usbCameraFragment.showHint(withSuffix);
                            }
                        } else if (z3) {
                            usbCameraFragment.reportDuplicateScan(str6, j, j2);
                        } else {
                            // A switch to a new code is refused while the current recording is
                            // under 2000 ms old. For example, a new code 1500 ms after
                            // recordStartTime only shows a hint and is not stored as accepted.
                            long j3 = System.currentTimeMillis() - usbCameraFragment.recordStartTime;
                            if (j3 < 2000) {
                                String switchGuardMsg = "切录保护：旧录制仅 " + j3 + "ms，忽略新单号 " + str6;
                                File logDir = Logger.logDir;
                                h_2.e(switchGuardMsg, "msg");
                                usbCameraFragment.showHint("录制刚开始，请稍候再扫新单号");
                            } else {
                                usbCameraFragment.lastPreviewMillis = currentTimeMillis;
                                usbCameraFragment.getExecutor = str6;
                                Logger.debug("SCAN", "UsbCameraFragment.onBarcodeScanned", "扫码切录新单号 manual=" + z5 + " old=" + str8 + " new=" + str6 + " (延迟重启)");
                                // busy is set, bindAttempts is copied from connectAttempts2 and
                                // the scanner is paused before the old recording stops.
                                usbCameraFragment.busy = true;
                                usbCameraFragment.bindAttempts = usbCameraFragment.connectAttempts2;
                                BarcodeScanProcessor barcodeScanProcessor2 = usbCameraFragment.barcodeScanner;
                                if (barcodeScanProcessor2 != null) {
                                    barcodeScanProcessor2.setPaused(true);
                                }
                                // The old recording stops according to cameraMode's ordinal.
                                // CameraTask for the new code then follows after 150 ms for
                                // ordinal 1 or after 600 ms for ordinal 2.
                                CameraTask cameraTask = new CameraTask(usbCameraFragment, str6, 0);
                                int ordinal = usbCameraFragment.cameraMode.ordinal();
                                if (ordinal != 1) {
                                    if (ordinal != 2) {
                                        // For any other ordinal, nothing is stopped or posted and
                                        // only busy is cleared.
                                        usbCameraFragment.busy = false;
                                    } else {
                                        usbCameraFragment.stopBuiltInRecording();
                                        usbCameraFragment.mainHandler.postDelayed(cameraTask, 600L);
                                    }
                                } else {
                                    usbCameraFragment.stopUsbRecording();
                                    usbCameraFragment.mainHandler.postDelayed(cameraTask, 150L);
                                }
                            }
                        }
                    }
                }
                return g_2.c;
            case 3:
                ExpressRecord expressRecord = (ExpressRecord) obj;
                h_2.e(expressRecord, "rec");
                boolean isVideo;
                // A record counts as video when it has a positive videoLength, or else when n_2.A
                // matches its path against ".mp4".
                if (expressRecord.videoLength <= 0) {
                    String videoPath = expressRecord.videoPath;
                    isVideo = videoPath != null && n_2.A(videoPath, ".mp4", true);
                } else {
                    isVideo = true;
                }
                String str9 = expressRecord.createTime;
                String firstChars = str9 != null ? n3.f.P(10, str9) : null;
                // A record is kept only when it is a video with a createTime and the n3.f.P(10,
                // ...) result orders at or after the target by String.compareTo. For example, "b"
                // against a target of "a" is kept, while "a" against "b" is not.
                if (!isVideo || firstChars == null) {
                    z = false;
                } else {
                    String str10 = (String) this.target;
                    h_2.b(str10);
                    if (firstChars.compareTo(str10) < 0) {
                        z = false;
                    }
                }
                return Boolean.valueOf(z);
            default:
                ExpressRecord expressRecord2 = (ExpressRecord) obj;
                h_2.e(expressRecord2, "rec");
                RecordsFragment recordsFragment = (RecordsFragment) this.target;
                String str11;
                // Taps do nothing in edit mode or for a record without a path.
                if (!recordsFragment.editMode && (str11 = expressRecord2.videoPath) != null) {
                    // State 2 is reported as an already cleaned video, so the record is not opened
                    // even though its path is still set.
                    if (expressRecord2.state == 2) {
                        CameraUiUtils.showToast(recordsFragment.requireContext(), "视频已清理，无法打开", false);
                    } else if (!new File(str11).exists()) {
                        CameraUiUtils.showToast(recordsFragment.requireContext(), "文件不存在", false);
                    } else {
                        try {
                            Context requireContext7 = recordsFragment.requireContext();
                            h_2.d(requireContext7, "requireContext(...)");
                            // The authority is the package name plus ".fileprovider" and must
                            // match a FileProvider declared for the app. A file outside that
                            // provider's configured paths makes getUriForFile throw, which lands
                            // in the catch below.
                            Uri d = FileProvider.getUriForFile(requireContext7, requireContext7.getPackageName() + ".fileprovider", new File(str11));
                            boolean endsWithIgnoreCase = n_2.A(str11, ".mp4", true);
                            // The MIME type is video/mp4 when n_2.A matches ".mp4" and image/jpeg
                            // otherwise. Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the viewer
                            // can read the content URI.
                            Intent addFlags3 = new Intent("android.intent.action.VIEW").setDataAndType(d, endsWithIgnoreCase ? "video/mp4" : "image/jpeg").addFlags(1);
                            recordsFragment.startActivity(addFlags3);
                        } catch (Throwable unused2) {
                            // Any failure, including no app able to view the type, shows
                            // open_video_failed instead.
                            Context context = recordsFragment.requireContext();
                            CameraUiUtils.showToast(context, context != null ? context.getString(R.string.open_video_failed) : null, false);
                        }
                    }
                }
                return g_2.c;
        }
    }
}
