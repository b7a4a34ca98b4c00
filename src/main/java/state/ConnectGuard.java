/*
 * A static query that delegates to UsbOpenTracker and keeps no state of its own, so its answer
 * changes as opens start and finish.
 */
package state;

import app.usb.UsbOpenTracker;

/** The USB open guard under the name UsbCameraTask asks: blocked while an open is in flight. */
public final class ConnectGuard {
    private ConnectGuard() {}

    public static boolean isBlocked() {
        return UsbOpenTracker.isOpenInFlight();
    }
}
