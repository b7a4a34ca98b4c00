package app.watchdog;

/** What UsbReceiver's default kind stops when its broadcast arrives. */
public interface Watchdog {
    void stop();
}
