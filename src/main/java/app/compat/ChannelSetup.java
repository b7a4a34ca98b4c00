package app.compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The API-26 notification-channel calls of WifiQueryService.onCreate, outlined: the channel
 * "wifi_query" for its ongoing status notification.
 */
public final class ChannelSetup {
    private ChannelSetup() {}

    /** Nothing to prepare before the channel is made; kept for the outlined call. */
    public static void prepare() {
    }

    /** new NotificationChannel("wifi_query", …, IMPORTANCE_LOW): a quiet status channel. */
    public static NotificationChannel createChannel() {
        return new NotificationChannel("wifi_query", "WiFi 查询", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void configureChannelExtras(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
