/*
 * Receives broadcasts for one of three owners, picked by kind: 0 passes battery intents to a
 * UsbCameraFragment, 1 tracks USB attach and detach for that fragment, and any other kind stops a
 * Watchdog. For attach events it counts bursts of ATTACHED broadcasts. A short burst triggers
 * autoConnect, a longer one defers connecting until attaches stop, and a burst that lasts
 * stormLatchMs sets the fragment's hardwareWarned latch, after which attaches no longer start
 * connections. All of this state lives on the fragment.
 */
package app.galneto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.crash.Logger;
import app.common.LogField;
import text.StringFormatter;
import app.analytics.Analytics;
import app.watchdog.Watchdog;

import java.io.File;

/**
 * 按 kind 分发的 BroadcastReceiver：0 把 intent 交给 UsbCameraFragment，1 处理 USB 插拔，其余通知 Watchdog。
 */
public final class UsbReceiver extends BroadcastReceiver {
    public final int kind;
    /**
     * Cast to UsbCameraFragment for kinds 0 and 1 and to Watchdog otherwise, so owner must match
     * kind or the cast throws ClassCastException.
     */
    public final Object owner;

    public UsbReceiver(Object owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                // A null intent is ignored here; in kind 1 it only yields a null action, which
                // matches neither branch after the analytics call.
                if (intent == null) return;
                ((UsbCameraFragment) owner).updateBatteryLevel(intent);
                return;
            case 1:
                String action = intent != null ? intent.getAction() : null;
                String actionMsg = StringFormatter.format("action=", action);
                Analytics.track(
                        new LogField("connecting", ((UsbCameraFragment) owner).usbConnecting),
                        new LogField("cameraOpened", ((UsbCameraFragment) owner).cameraOpened),
                        new LogField("mode", ((UsbCameraFragment) owner).cameraMode.name())
                );
                File logFile = Logger.logFile;

                if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    ((UsbCameraFragment) owner).refreshUsbDevice();
                    // Once hardwareWarned is set, ATTACHED only refreshes the device list and
                    // neither connects nor counts bursts.
                    if (!((UsbCameraFragment) owner).hardwareWarned) {
                        // 统计短时间内的连续 ATTACHED 次数，判断是否处于重枚举风暴
                        long realtimeNow = SystemClock.elapsedRealtime();
                        // A gap longer than attachBurstWindowMs since the previous ATTACHED starts a new
                        // burst, resetting the count and the storm start time.
                        if (realtimeNow - ((UsbCameraFragment) owner).lastAttachMillis > ((UsbCameraFragment) owner).attachBurstWindowMs) {
                            ((UsbCameraFragment) owner).burstCount = 0;
                            ((UsbCameraFragment) owner).stormStartMillis = 0;
                        }
                        ((UsbCameraFragment) owner).lastAttachMillis = realtimeNow;
                        ((UsbCameraFragment) owner).burstCount++;
                        // Reaching maxRetries attaches within one burst is treated as
                        // re-enumeration. No open is attempted, and each further attach cancels
                        // and reposts sessionTimeoutRunnable after stormQuietMs, so it runs only
                        // after attaches stop for that long. For example, with maxRetries 3, the
                        // third quick attach enters this branch.
                        if (((UsbCameraFragment) owner).burstCount >= ((UsbCameraFragment) owner).maxRetries) {
                            // The storm start is recorded on the first attach that reaches the
                            // threshold and kept until a gap longer than the burst window resets
                            // it.
                            if (((UsbCameraFragment) owner).stormStartMillis == 0L) {
                                ((UsbCameraFragment) owner).stormStartMillis = realtimeNow;
                                ((UsbCameraFragment) owner).stormFlag = false;
                            }
                            // The latch is set only after the storm has lasted stormLatchMs ms. The
                            // log divides by 1000, e.g. 30000 shows as 30s.
                            if (!((UsbCameraFragment) owner).stormFlag && (realtimeNow - ((UsbCameraFragment) owner).stormStartMillis >= ((UsbCameraFragment) owner).stormLatchMs)) {
                                // Setting the latch also cancels the queued quiet-period callback,
                                // so that deferred connect never runs.
                                if (((UsbCameraFragment) owner).hardwareWarned) return;
                                ((UsbCameraFragment) owner).hardwareWarned = true;
                                ((UsbCameraFragment) owner).mainHandler.removeCallbacks(((UsbCameraFragment) owner).sessionTimeoutRunnable);
                                Logger.logEvent("CAM", "UsbCameraMonitor.enumStorm",
                                        "ATTACHED 重枚举风暴持续 " + (((UsbCameraFragment) owner).stormLatchMs / 1000)
                                                + "s 且从未 OPENED（burst=" + ((UsbCameraFragment) owner).burstCount
                                                + "，onDeviceOpen 后设备即物理消失、引擎 onDetach 不到达），判定本机 OTG 供电/接口带不动此摄像头，置硬件门闩：停止一切自动重连，等待用户手动点连接（更换线缆/带供电 Hub/更换设备后）"
                                );
                                // The toast needs a live binding; the latch is set either way.
                                if (((UsbCameraFragment) owner).binding != null) {
                                    ((UsbCameraFragment) owner).showToast(1, "摄像头反复掉线无法启动：可能是本机 OTG 供电不足，请更换数据线、使用带供电的 USB Hub，或更换设备");
                                }
                                return;
                            }
                            ((UsbCameraFragment) owner).mainHandler.removeCallbacks(((UsbCameraFragment) owner).sessionTimeoutRunnable);
                            ((UsbCameraFragment) owner).mainHandler.postDelayed(((UsbCameraFragment) owner).sessionTimeoutRunnable, ((UsbCameraFragment) owner).stormQuietMs);
                            Logger.logEvent("CAM", "UsbCameraMonitor.ATTACHED",
                                    "抖动风暴 burst=" + ((UsbCameraFragment) owner).burstCount + "/" + ((UsbCameraFragment) owner).attachBurstWindowMs
                                            + "ms，" + ((UsbCameraFragment) owner).stormQuietMs + "ms 静止后降档连接（风暴中不 open 不弹 Toast）");
                        } else {
                            // The insertion toast is shown at most once per 10 seconds of elapsed
                            // realtime, while autoConnect runs on every attach below the
                            // threshold.
                            if (realtimeNow - ((UsbCameraFragment) owner).lastRetryTime > 10000L) {
                                ((UsbCameraFragment) owner).lastRetryTime = realtimeNow;
                                ((UsbCameraFragment) owner).showToast(0, "USB 设备已插入");
                            }
                            ((UsbCameraFragment) owner).autoConnect();
                            Logger.logEvent("CAM", "UsbCameraMonitor.ATTACHED",
                                    "burst=" + ((UsbCameraFragment) owner).burstCount + " autoConnect connecting=" + ((UsbCameraFragment) owner).usbConnecting + " opened=" + ((UsbCameraFragment) owner).cameraOpened);
                        }
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    // Detach refreshes the device list before handleUsbDetached and leaves the
                    // burst counters untouched, so a quick reattach still counts toward the same
                    // burst.
                    Logger.logEvent("CAM", "UsbCameraMonitor.DETACHED",
                            "connecting=" + ((UsbCameraFragment) owner).usbConnecting + " opened=" + ((UsbCameraFragment) owner).cameraOpened + " burst=" + ((UsbCameraFragment) owner).burstCount);
                    ((UsbCameraFragment) owner).refreshUsbDevice();
                    ((UsbCameraFragment) owner).handleUsbDetached(null);
                }
                return;
            // Any kind other than 0 or 1 stops the Watchdog owner.
            default:
                ((Watchdog) owner).stop();
        }
    }
}
