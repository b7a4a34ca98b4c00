package app.compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Service.startForeground with a service type (required from API 34), for WifiQueryService: the same
 * notification id 4202 it uses below API 34, type dataSync.
 */
public final class ForegroundCompat {
    private ForegroundCompat() {}

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(4202, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
