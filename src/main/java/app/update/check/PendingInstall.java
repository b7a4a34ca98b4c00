package app.update.check;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.uvc.NamedThreadFactory;

/**
 * State of the update check: the one "UpdateChecker" thread that checks and downloads, the folder
 * the APK is downloaded to, and the downloaded APK waiting to be installed (the settings tab
 * offers it on resume).
 */
public final class PendingInstall {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /** Set by the first download: the app's external files "update" folder (internal files when absent). */
    public static volatile File downloadDir;
    /** A fully downloaded APK not yet handed to the installer, or null. */
    public static volatile File file;

    private PendingInstall() {}
}
