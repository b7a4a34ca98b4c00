/*
 * Runs as a foreground service that starts a VideoWebServer on the first port of a fixed list that
 * works, then publishes the server's address for the UI. onStartCommand posts the notification
 * first, picks the phone's LAN IPv4 address, tries each port in turn and, on success, keeps the
 * server in httpServer and sets the static running and serverUrl values. If every port fails it
 * logs, shows a toast, clears those values and stops itself. onDestroy stops the held server and
 * clears the same values.
 */
package com.miriza.sellerhelper.web

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.crash.Logger
import app.server.VideoWebServer
import app.camera.util.CameraUiUtils
import com.miriza.sellerhelper.R

/**
 * 电脑浏览器 WiFi 查询前台 Service。
 *
 * 在局域网端口上启动 HTTP 服务，访问地址写到 running / serverUrl 标志供 UI 显示。
 */
class WifiQueryService : Service() {

    companion object {
        /**
         * Volatile so a value written by the service is seen by other threads that read it.
         */
        @Volatile
        var running = false
        @Volatile
        var serverUrl: String? = null
    }

    /**
     * The server from the last successful start; null before any start and after onDestroy.
     */
    var httpServer: VideoWebServer? = null

    /** 以前台通知显示当前状态文字。 */
    fun updateNotification(text: String) {
        // The channel id matches the one created in onCreate.
        val nb = NotificationCompat.Builder(this, "wifi_query")
        nb.setSmallIcon(R.drawable.ic_launcher)
        nb.setContentTitle(getString(R.string.app_name) + " · WiFi 查询")
        nb.setContentText(text)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(text)
        nb.setStyle(style)
        nb.setOngoing(true)
        nb.setPriority(NotificationCompat.PRIORITY_LOW)
        nb.setCategory(NotificationCompat.CATEGORY_SERVICE)
        val n = nb.build()
        // The fixed id 4202 is used, so each call replaces the same notification rather than
        // adding one; from API 34 the service type dataSync goes with it.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            startForeground(4202, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(4202, n)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Android 8.0+ 通知渠道
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel("wifi_query", "WiFi 查询", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            ch.setSound(null, null)
            mgr.createNotificationChannel(ch)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 先以前台通知启动，随后探测 IP 并启动服务，再更新通知文案
        updateNotification("正在启动 WiFi 查询…")
        // 手机自身 IP：优先局域网私有网段的非回环 IPv4。
        val localIp: String? = try {
            // Gathers IPv4 addresses from every up, non-loopback interface; an address counts as
            // IPv4 when its text has no ':'.
            val ips = ArrayList<String>()
            val ifaces = java.net.NetworkInterface.getNetworkInterfaces()
            if (ifaces != null) {
                for (nif in java.util.Collections.list(ifaces)) {
                    if (nif.isLoopback || !nif.isUp) continue
                    val addrs = nif.inetAddresses ?: continue
                    for (a in java.util.Collections.list(addrs)) {
                        // 排除回环；含 ':' 的是 IPv6，跳过。
                        if (a.isLoopbackAddress) continue
                        val host = a.hostAddress
                        val isIpv4 = host != null && host.indexOf(':') < 0
                        if (isIpv4) ips.add(a.hostAddress)
                    }
                }
            }
            when {
                ips.any { it.startsWith("192.168.") } -> ips.first { it.startsWith("192.168.") }
                ips.any { it.startsWith("10.") } -> ips.first { it.startsWith("10.") }
                ips.any { it.startsWith("172.") && it.split(".").getOrNull(1)?.toIntOrNull()?.let { x -> x in 16..31 } == true }
                    -> ips.first { it.startsWith("172.") && it.split(".").getOrNull(1)?.toIntOrNull()?.let { x -> x in 16..31 } == true }
                ips.isNotEmpty() -> ips.first()
                else -> null
            }
        } catch (ignored: Throwable) {
            // Any failure during the scan gives null, and the URL then shows the placeholder text
            // in place of the IP.
            null
        }

        // A server from an earlier start is stopped first, so its socket and thread are freed.
        try { httpServer?.g() } catch (ignored: Throwable) {}
        var lastErr = ""
        // A port that throws is skipped and the next one tried; 0 comes last so the system picks a
        // port.
        for (p in listOf(8080, 8888, 8088, 8000, 9000, 6666, 9999, 0)) {   // 0 = 由系统分配端口
            try {
                val srv = VideoWebServer(
                    p, applicationContext
                )
                srv.f()                       // 启动监听
                // The URL uses the port read back from srv.b, not p, which matters for 0; if srv.b
                // is null the URL shows -1.
                val port = srv.b?.getLocalPort() ?: -1
                val url = "http://${localIp ?: "手机IP"}:$port"
                // These are set only after startup returned without throwing, so a failed port
                // never leaves them set.
                httpServer = srv
                running = true
                serverUrl = url
                updateNotification("电脑浏览器访问：$url（需同一 WiFi）")
                // NOT_STICKY means the system does not recreate the service after killing it.
                return START_NOT_STICKY
            } catch (t: Throwable) {
                // Only the last error is kept for the log line.
                lastErr = t.message ?: t.javaClass.simpleName
            }
        }
        Logger.log("startServer failed on all ports, last=$lastErr")
        CameraUiUtils.showToast(this, "WiFi 查询启动失败，请检查网络后重试", true)
        // Cleared so the UI does not keep an address from an earlier successful start.
        running = false
        serverUrl = null
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stop errors are swallowed so the values are still cleared and super.onDestroy still
        // runs.
        try { httpServer?.g() } catch (ignored: Throwable) {}
        httpServer = null
        running = false
        serverUrl = null
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service is used only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
