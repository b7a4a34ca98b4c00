/*
 * Runs one of several jobs against a UsbCameraFragment, chosen by the kind fixed at construction.
 * Kinds 0 and 1 (and any unknown kind) refresh the UI. Kind 2 drives a 50 ms polling loop that
 * hands available preview frames to the barcode scanner. Kind 3 checks once whether the USB camera
 * supports the requested preview resolution and falls back to the nearest supported tier. Kind 4
 * reconnects the USB camera, and kind 5 asks the fragment to recover the camera. Every branch
 * reads and writes the fragment's fields directly, and the callers shown post these tasks to the
 * fragment's mainHandler.
 */
package app.galneto;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.camera.BackgroundTask;
import app.crash.Logger;
import app.exec.RangeUtils;
import app.common.LogField;
import app.scan.BarcodeScanProcessor;
import app.databinding.CameraLayoutBinding;
import app.analytics.Analytics;
import app.collections.CollectionUtils;
import app.uvc.ValueFormatter;
import text.StringFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主线程任务，按 kind 区分：
 * 0/1=刷新 UI, 2=定时分析预览帧, 3=校验 USB 预览分辨率, 4=重连, 5=恢复相机。
 */
public final class CameraStateTask implements Runnable {
    /**
     * Selects the branch taken by run; the watchdog constructor fixes it at 5.
     */
    public final int kind;
    /**
     * Fragment whose fields every branch reads and changes.
     */
    public final UsbCameraFragment controller;

    public CameraStateTask(UsbCameraFragment controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                controller.refreshUi();
                return;
            case 1:
                controller.refreshUi();
                return;
            case 2:
                {
                    UsbCameraFragment f = controller;
                    // The scan loop runs only while auto focus is on, a binding exists and the
                    // built-in camera is in use; otherwise it returns without reposting focusTask,
                    // ending the repeated 50 ms posts from this branch.
                    if (f.autoFocusEnabled && f.binding != null && f.cameraMode == ConnectionMode.BUILTIN) {
                        // While the built-in camera is bound and not disabled, no frame is read
                        // from a TextureView here; the branch only polls again in 50 ms.
                        if (!f.builtinDisabled && f.cameraBound) {
                            f.mainHandler.postDelayed(f.focusTask, 50);
                            return;
                        }
                        // Finds the first TextureView child of the binding container, the preview
                        // surface read for scanning; children of other types are skipped.
                        BarcodeScanProcessor scanner = f.barcodeScanner;
                        TextureView texture = null;
                        CameraLayoutBinding local = f.binding;
                        if (local != null) {
                            ViewGroup parent = local.container;
                            int count = parent.getChildCount();
                            for (int i = 0; i < count; ++i) {
                                View child = parent.getChildAt(i);
                                TextureView cast;
                                if (child instanceof TextureView) {
                                    cast = (TextureView) child;
                                } else {
                                    cast = null;
                                }
                                if (cast != null) {
                                    texture = cast;
                                    break;
                                }
                            }
                        }
                        // Without a scanner or an available texture there is nothing to read yet,
                        // so the check retries after 50 ms.
                        if (scanner == null || texture == null || !texture.isAvailable()) {
                            f.mainHandler.postDelayed(f.focusTask, 50);
                            return;
                        }
                        // shouldScan receives the current wall-clock time so the scanner can
                        // throttle how often frames are analysed; a refusal also retries in 50 ms.
                        if (!scanner.shouldScan(System.currentTimeMillis())) {
                            f.mainHandler.postDelayed(f.focusTask, 50);
                            return;
                        }
                        // Frame analysis moves to the fragment's executor as a BackgroundTask of
                        // kind 4; this path does not repost focusTask itself.
                        f.getExecutor().execute(new BackgroundTask(texture, f, scanner, 4));
                        return;
                    }
                    return;
                }
            case 3:
                {
                    UsbCameraFragment f = controller;
                    // The check needs an opened USB camera and runs only while lowBandwidth is
                    // false; every exit below sets it to true, so the check runs once until
                    // something clears the flag.
                    if (f.binding != null && f.cameraMode == ConnectionMode.USB && f.cameraOpened && !f.lowBandwidth) {
                        List sizes = f.engine.getPreviewSizes();
                        // An empty size list leaves nothing to match against, so the request is
                        // kept and the check is marked done.
                        if (sizes.isEmpty()) {
                            File logFile = Logger.logFile;
                            f.lowBandwidth = true;
                            return;
                        }
                        String sizeStr = CollectionUtils.join((Iterable) sizes, ",", new ValueFormatter(9), 30);
                        String msg = "设备支持 " + sizes.size() + " 个预览尺寸: " + sizeStr;
                        Analytics.track(new LogField("count", sizes.size()), new LogField("sizes", sizeStr));
                        File logFile = Logger.logFile;
                        // 当前请求的分辨率是否为某一档且被设备支持
                        List<ResolutionTier> tiers = f.resolutionTiers;
                        // The request counts as supported only when it equals a configured tier
                        // and that tier is in the device's size list; a size the device lists but
                        // no tier has still goes to the fallback search.
                        boolean currentSupported = false;
                        for (ResolutionTier tier : tiers) {
                            if (tier.width == f.previewWidth && tier.height == f.previewHeight && UsbCameraFragment.containsResolution(sizes, tier)) {
                                currentSupported = true;
                                break;
                            }
                        }
                        if (currentSupported) {
                            f.lowBandwidth = true;
                            int reqW = f.previewWidth;
                            int reqH = f.previewHeight;
                            // The cached SizeCapability describes the encoder limit; when it is
                            // absent or the request has a non-positive side, encoderSupported
                            // stays true.
                            SizeCapability cached = (SizeCapability) f.cameraEventLog.get();
                            boolean encoderSupported = true;
                            if (cached != null && reqW > 0 && reqH > 0) {
                                // A request larger than the cached maximum in either dimension
                                // fails without asking the codec; for example, 1920x1080 against a
                                // 1280x720 cap fails.
                                if (reqW > cached.width || reqH > cached.height) {
                                    encoderSupported = false;
                                } else {
                                    MediaCodecInfo.VideoCapabilities caps = cached.videoCapabilities;
                                    // Asks the codec about the size at 30 fps; if that call
                                    // throws, the plain size query is tried, and if that also
                                    // throws the value stays true.
                                    try {
                                        encoderSupported = caps.areSizeAndRateSupported(reqW, reqH, 30.0);
                                    } catch (Exception err) {
                                        try {
                                            encoderSupported = caps.isSizeSupported(reqW, reqH);
                                        } catch (Exception err2) {
                                            // keep default true
                                        }
                                    }
                                }
                            }
                            // The encoder result only feeds this message; the check passes
                            // whatever it returns.
                            String checkMsg = StringFormatter.dimensionBuilder("当前分辨率 ", reqW, "x", reqH, " 摄像头支持，校验通过（编码器支持=")
                                    .append(encoderSupported).append("）").toString();
                            Analytics.track(new LogField("w", f.previewWidth), new LogField("h", f.previewHeight));
                            return;
                        }
                        // maxArea holds the requested area, the target of the nearest-tier search;
                        // the long cast keeps the product from overflowing int.
                        long maxArea = (long) f.previewWidth * f.previewHeight;
                        List<ResolutionTier> allTiers = f.resolutionTiers;
                        // Collects, in tier order, every tier the device reports.
                        ArrayList<ResolutionTier> matches = new ArrayList<>();
                        for (ResolutionTier t : allTiers) {
                            if (UsbCameraFragment.containsResolution(sizes, t)) matches.add(t);
                        }
                        // 取面积与当前请求最接近的一档
                        Iterator<ResolutionTier> iterator = matches.iterator();
                        // Picks the tier whose area is nearest the request; the strict comparison
                        // keeps the earlier tier on a tie. For example, for 1920x1080 (2,073,600),
                        // the tiers 1280x720 (diff 1,152,000) and 2560x1440 (diff 1,612,800) yield
                        // 1280x720.
                        ResolutionTier fallback;
                        if (!iterator.hasNext()) {
                            fallback = null;
                        } else {
                            fallback = iterator.next();
                            if (iterator.hasNext()) {
                                long bestDiff = Math.abs((long) fallback.width * fallback.height - maxArea);
                                do {
                                    ResolutionTier candidate = iterator.next();
                                    long diff = Math.abs((long) candidate.width * candidate.height - maxArea);
                                    if (bestDiff > diff) {
                                        fallback = candidate;
                                        bestDiff = diff;
                                    }
                                } while (iterator.hasNext());
                            }
                        }
                        // No tier is supported, so the current request is kept and the check is
                        // marked done.
                        if (fallback == null) {
                            f.lowBandwidth = true;
                            String keepMsg = "四档均不在设备支持列表，保持当前请求 " + f.previewWidth + "x" + f.previewHeight;
                            return;
                        }
                        f.lowBandwidth = true;
                        // connectAttempts limits automatic switching to one until the counter is
                        // reset elsewhere, so a second failing check does not trigger another
                        // switch and reconnect.
                        if (f.connectAttempts < 1) {
                            f.connectAttempts++;
                            int fromW = f.previewWidth;
                            int fromH = f.previewHeight;
                            String toLabel = fallback.label;
                            int toW = fallback.width;
                            int toH = fallback.height;
                            String switchMsg = StringFormatter.dimensionBuilder("摄像头不支持 ", fromW, "x", fromH, "，切换到 ")
                                    .append(toLabel).append("(").append(toW).append("x").append(toH).append(") 并重连").toString();
                            Analytics.track(new LogField("fromW", f.previewWidth), new LogField("fromH", f.previewHeight), new LogField("toW", fallback.width), new LogField("toH", fallback.height), new LogField("reason", "摄像头不支持"));
                            // Applies the fallback, stores its index clamped to 0..3 under
                            // usb_resolution_tier with a synchronous commit, notifies the fragment
                            // and shows a toast, then sets reopenPending and closes the engine.
                            f.applyUsbResolution(fallback);
                            Context context = f.requireContext();
                            // indexOf matches with ResolutionTier.equals, and fallback came from
                            // this same list, so the index is found.
                            int tierIndex = f.resolutionTiers.indexOf(fallback);
                            context.getApplicationContext().getSharedPreferences("galneto_settings", Context.MODE_PRIVATE).edit()
                                    .putInt("usb_resolution_tier", RangeUtils.clamp(tierIndex, 0, 3)).commit();
                            f.onResolutionChanged();
                            f.showToast(1, "摄像头不支持当前分辨率，已切换为 ".concat(fallback.label));
                            f.reopenPending = true;
                            f.engine.close();
                        }
                        return;
                    }
                    return;
                }
            case 4:
                {
                    UsbCameraFragment f = controller;
                    // Reconnects only for an open USB camera outside fullscreen and recording, and
                    // only after the resolution check has set lowBandwidth.
                    if (f.binding != null && f.cameraMode == ConnectionMode.USB && f.cameraOpened && !f.fullscreen
                            && !f.isRecording.get() && f.lowBandwidth) {
                        f.reconnect(false);
                    }
                    return;
                }
            case 5:
                {
                    UsbCameraFragment f = controller;
                    if (f.binding != null) {
                        // Any Throwable from recoverCamera is swallowed, so it does not propagate
                        // out of run.
                        try {
                            f.recoverCamera();
                            return;
                        } catch (Throwable err) {
                            return;
                        }
                    }
                    return;
                }
            // Unknown kinds behave like 0 and 1.
            default:
                controller.refreshUi();
        }
    }

    /**
     * Always builds a kind 5 recovery task; the watchdog argument is not stored.
     */
    public CameraStateTask(UsbCameraFragment controller, UsbCameraWatchdog watchdog) {
        kind = 5;
        this.controller = controller;
    }
}
