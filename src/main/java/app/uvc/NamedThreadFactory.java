/*
 * Creates daemon threads whose fixed name depends on kind: kind 0 uses the recording name, kind 1
 * a scan-engine name, and any other kind an update-check name. The names let the threads be told
 * apart in dumps and traces.
 */
package app.uvc;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "uvc-record");
                // Daemon threads do not keep the JVM running, so an unfinished worker does not
                // block process exit.
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread scanThread = new Thread(runnable, "HuaweiScanEngine");
                scanThread.setDaemon(true);
                return scanThread;
            default:
                Thread updateThread = new Thread(runnable, "UpdateChecker");
                updateThread.setDaemon(true);
                return updateThread;
        }
    }
}
