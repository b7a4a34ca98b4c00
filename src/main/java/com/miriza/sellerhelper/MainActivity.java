/*
 * Runs the app's main screen. onCreate writes one-time settings defaults, deletes leftover scan
 * frames and temporary transcode files, and applies the saved theme. It then makes sure only one
 * main instance runs: a static weak reference covers this process and a file lock covers other
 * processes. With a saved verification it installs the crash handler, surfaces the last crash log,
 * requests missing permissions and adds the five tab fragments; without one it hands over to
 * AuthActivity. onDestroy releases the lock and clears the static reference, and showFragment
 * switches tabs by hiding every added tab and showing one.
 */
package com.miriza.sellerhelper;

import android.content.pm.PackageManager;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.b0_2;

import app.auth2.AuthManager;

import base.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.imageanalysis.CloseUtils;

import kotlin.collections.ArraysKt;
import collections.ArrayWrapper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miriza.sellerhelper.ui.auth.AuthActivity;

import androidx.core.content.ContextCompat;

import app.crash.CrashCatcher;

import app.files.RecordsFragment;

import filewalk.FileWalk;
import filewalk.FileWalkIterator;

import handlers.RegistrationCallback;
import handlers.SelectionHandler;

import intrinsics.Checks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.ArrayList;
import java.util.Iterator;

import listeners.ViewCallbacks;

import media.MediaDirs;

import app.camera.ErrorNotice;

import app.settings.SettingsFragment;

import app.status.StatusFragment;

import streams.TextStreams;

import kotlin.text.Charsets;
import text.ErrorLogger;
import text.StringUtils;
import kotlin.text.StringsKt;

import galneto.CameraHost;
import app.galneto.UsbCameraFragment;

import androidx.core.view.ViewCompat;

import wifi.ContextHost;

public final class MainActivity extends BaseActivity implements CameraHost {

    /**
     * Held weakly so the static field does not keep a destroyed activity alive; onDestroy clears
     * it only while it still points to that same instance.
     */
    public static WeakReference activeInstance;
    /**
     * Tab that the next setupFragments selects; setupFragments resets it to nav_status afterwards,
     * so a value set here applies to one setup only.
     */
    public static int pendingNavItemId = R.id.nav_status;
    /**
     * Both lock fields are set together only when tryLock succeeds, and onDestroy releases and
     * nulls them.
     */
    public FileChannel lockChannel;
    public FileLock instanceLock;
    /**
     * The five tab fragments belong to this instance and are added to the container once, by
     * setupFragments.
     */
    public final StatusFragment homeFragment = new StatusFragment();
    public final UsbCameraFragment cameraFragment = new UsbCameraFragment();
    public final RecordsFragment galleryFragment = new RecordsFragment();
    public final ContextHost wifiQueryFragment = new ContextHost();
    public final SettingsFragment settingsFragment = new SettingsFragment();
    public BottomNavigationView bottomNav;
    public final String[] requiredPermissions;
    public final ActivityResultLauncher permissionLauncher;

    /**
     * Permissions are fixed at construction: CAMERA and RECORD_AUDIO on every API level, plus
     * WRITE_EXTERNAL_STORAGE on API 29 and below. For example, API 28 yields three entries and API
     * 33 yields two.
     */
    public MainActivity() {
        ArrayList arrayList = new ArrayList(new ArrayWrapper(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, true));
        if (Build.VERSION.SDK_INT <= 29) {
            arrayList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        this.requiredPermissions = (String[]) arrayList.toArray(new String[0]);
        b0_2 contract = new b0_2(1);
        SelectionHandler callback = new SelectionHandler(this);
        ActivityResultRegistry registry = this.activityResultRegistry;
        Checks.checkNotNullParameter(registry, "registry");
        // Registered in the constructor because a launcher tied to a lifecycle owner must be
        // registered before the activity is started. A counter incremented on each registration
        // keeps the registry key unique.
        this.permissionLauncher = registry.register("activity_rq#" + nextLocalRequestCode.getAndIncrement(), this, contract, callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The tabs are this activity's own fields, which setupFragments adds: a recreated
        // activity takes back no fragments of the one it replaces.
        super.onCreate(null);
        Context appContext = getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("galneto_settings", 0);
        // The flag makes this default a one-time write. On the first launch scan_interval_ms
        // becomes 10000 and the flag is set, so a value the user changes later is never
        // overwritten.
        if (!sharedPreferences.getBoolean("scan_interval_default_migrated_v1", false)) {
            sharedPreferences.edit().putLong("scan_interval_ms", 10000L).putBoolean("scan_interval_default_migrated_v1", true).apply();
        }
        SharedPreferences sharedPreferences2 = getApplicationContext().getSharedPreferences("galneto_settings", 0);
        // Same one-time pattern: end_recording_mode is set to 1 once, then left alone.
        if (!sharedPreferences2.getBoolean("end_mode_default_migrated_v1", false)) {
            sharedPreferences2.edit().putInt("end_recording_mode", 1).putBoolean("end_mode_default_migrated_v1", true).apply();
        }
        // Remove leftover scan diagnostic frames
        try {
            // Any failure here, such as an unavailable external directory, is swallowed, and
            // startup continues.
            File scanFramesDir = new File(getExternalFilesDir(null), "scan_frames");
            if (scanFramesDir.exists()) {
                File[] arr = scanFramesDir.listFiles();
                int deleted = 0;
                if (arr != null) {
                    for (int i = 0; i < arr.length; i++) {
                        File frame = arr[i];
                        if (frame.isFile()) {
                            frame.delete();
                            deleted++;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Remove temporary watermark transcode files
        try {
            // Deletes files whose names end in .wmtmp.mp4 (case-sensitive, because ignoreCase is
            // false) under each existing media directory candidate. An exception stops the cleanup
            // silently but not the startup.
            Iterator<File> iterator = MediaDirs.getMediaDirCandidates(this).iterator();
            int deleted = 0;
            while (iterator.hasNext()) {
                File dir = iterator.next();
                if (dir.exists()) {
                    FileWalkIterator walker = new FileWalkIterator(new FileWalk(dir));
                    while (walker.hasNext()) {
                        File file = (File) walker.next();
                        if (file.isFile()) {
                            String name = file.getName();
                            if (StringsKt.endsWith(name, ".wmtmp.mp4", false) && file.delete()) {
                                deleted++;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        SharedPreferences sharedPreferences4 = getApplicationContext().getSharedPreferences("galneto_settings", 0);
        // A stored theme_mode of 1 is night mode; any other value, including the default 0 when
        // unset, is day mode.
        AppCompatDelegate.setDefaultNightMode(sharedPreferences4.getInt("theme_mode", 0) == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        Reference weakref = activeInstance;
        Activity previous;
        if (weakref != null) {
            previous = (MainActivity) weakref.get();
        } else {
            previous = null;
        }
        // Another instance that is alive and not finishing, destroyed or being recreated wins, and
        // this one finishes. During a rotation the previous instance reports
        // isChangingConfigurations, so the new instance proceeds and takes its place.
        if (previous != null && previous != this && !previous.isFinishing() && !previous.isDestroyed() && !previous.isChangingConfigurations()) {
            finish();
            return;
        }
        // Set before the lock check; if the lock is then found held elsewhere, this finishing
        // instance clears the reference again in onDestroy.
        activeInstance = new WeakReference<>(this);
        // Only one process may hold the main instance lock
        boolean lockHeldElsewhere = false;
        FileChannel channel = null;
        try {
            // The lock file is opened in append mode so opening it never truncates it. tryLock
            // returning null means another process holds the lock; the channel is closed and this
            // activity finishes. If locking throws, the channel is closed, startup continues with
            // no lock held and onDestroy has nothing to release.
            File lockFile = new File(getFilesDir(), "main_instance.lock");
            channel = new FileOutputStream(lockFile, true).getChannel();
            FileLock lock = channel.tryLock();
            if (lock == null) {
                try {
                    channel.close();
                } catch (Throwable ignored) {
                }
                lockHeldElsewhere = true;
            } else {
                this.lockChannel = channel;
                this.instanceLock = lock;
            }
        } catch (Throwable ignored) {
            try {
                if (channel != null) channel.close();
            } catch (Throwable ignored2) {
            }
        }
        if (lockHeldElsewhere) {
            finish();
            return;
        }
        AuthManager authManager = AuthManager.INSTANCE;
        Context authContext = getApplicationContext();
        Checks.checkNotNullExpressionValue(authContext, "getApplicationContext(...)");
        authManager.init(authContext);
        SharedPreferences authPrefs = getApplicationContext().getSharedPreferences("galneto_auth", 0);
        Checks.checkNotNullExpressionValue(authPrefs, "prefs(...)");
        // Startup goes on only when verified_at is present and not blank; otherwise control falls
        // through to the AuthActivity redirect at the end.
        String verifiedAt = AuthManager.readPref(this, authPrefs, "verified_at");
        if (verifiedAt != null && !StringUtils.isBlank(verifiedAt)) {
            Context context2 = getApplicationContext();
            String savedCode = AuthManager.getSavedCode(this);
            if (savedCode != null) {
                Checks.checkNotNull(context2);
                // Reads the auth_gen value as it stands right now and hands it, with the
                // application context, to the verification callback.
                int authGen = context2.getApplicationContext().getSharedPreferences("galneto_auth", 0).getInt("auth_gen", 0);
                AuthManager.verify(this, savedCode, new RegistrationCallback(authGen, context2));
            }
            setContentView(R.layout.activity_main);
            CrashCatcher crashCatcher = CrashCatcher.INSTANCE;
            // previousHandler doubles as the installed marker. Without this check, a second
            // onCreate in the same process would overwrite the saved original handler with
            // crashCatcher itself.
            if (CrashCatcher.previousHandler == null) {
                CrashCatcher.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(crashCatcher);
                CrashCatcher.appContext = getApplicationContext();
                File externalFilesDir = getExternalFilesDir(null);
                // Falls back to internal storage when external storage is unavailable.
                File crashDir = externalFilesDir == null ? getFilesDir() : externalFilesDir;
                CrashCatcher.crashFile = new File(crashDir, "crash-log.txt");
                try {
                    // If the public Downloads directory can't be resolved, crashFileBackup stays
                    // unset and the primary crash file still works.
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    CrashCatcher.crashFileBackup = new File(downloadsDir, "galneto-crash.txt");
                } catch (Throwable ignored) {
                }
            }
            View viewById = findViewById(R.id.bottom_navigation);
            Checks.checkNotNullExpressionValue(viewById, "findViewById(...)");
            BottomNavigationView navView = this.bottomNav = (BottomNavigationView) viewById;
            ViewCallbacks insetsCallback = new ViewCallbacks(16);
            ViewCompat.setOnApplyWindowInsetsListener(navView, insetsCallback);
            BottomNavigationView navigationView = this.bottomNav;
            if (navigationView == null) {
                Checks.throwUninitializedPropertyAccessException("bottomNav");
                throw null;
            }
            navigationView.setOnItemSelectedListener(new SelectionHandler(this));
            Context context = getApplicationContext();
            Checks.checkNotNullExpressionValue(context, "getApplicationContext(...)");
            // Pick up a crash log left by a previous run
            File crashFile = CrashCatcher.crashFile;
            // Falls back to the default external path when the crash handler set no file; with no
            // external storage, no log is checked at all.
            if (crashFile == null) {
                File externalFilesDir2 = context.getExternalFilesDir(null);
                if (externalFilesDir2 != null) {
                    crashFile = new File(externalFilesDir2, "crash-log.txt");
                }
            }
            if (crashFile != null) {
                String crashText = null;
                try {
                    if (crashFile.exists()) {
                        // On a read error the reader is closed and the error rethrown, and the
                        // outer catch deletes the file. An unreadable log is therefore discarded
                        // rather than retried on every launch.
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(crashFile), Charsets.UTF_8);
                        try {
                            crashText = TextStreams.readAllBlock(reader);
                        } catch (Throwable readError) {
                            CloseUtils.closeFinally(reader, readError);
                            throw readError;
                        }
                        reader.close();
                    }
                } catch (Throwable readFailure) {
                    crashText = null;
                    try {
                        crashFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
                if (crashText != null) {
                    // A blank log is deleted. Non-blank text goes to a new thread together with
                    // the file, so this work stays off the main thread.
                    if (StringUtils.isBlank(crashText)) {
                        try {
                            crashFile.delete();
                        } catch (Throwable ignored) {
                        }
                    } else {
                        new Thread(new ErrorNotice(7, crashText, crashFile)).start();
                    }
                }
            }
            String[] permissions = this.requiredPermissions;
            // One missing permission is enough to request the whole array and return without
            // calling setupFragments. For example, CAMERA granted but RECORD_AUDIO denied still
            // requests all of them.
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    this.permissionLauncher.launch(permissions);
                    return;
                }
            }
            setupFragments();
            return;
        }
        // Reached only without a saved verification: opens AuthActivity with force_mode and closes
        // this screen.
        Intent intent2 = new Intent(this, AuthActivity.class).putExtra("force_mode", true);
        Checks.checkNotNullExpressionValue(intent2, "putExtra(...)");
        startActivity(intent2);
        finish();
    }

    @Override
    public final void onDestroy() {
        Reference reference = activeInstance;
        // Clears the reference only if it still points here, so a newer instance's reference
        // survives the older one's destruction.
        if ((reference != null ? (MainActivity) reference.get() : null) == this) {
            activeInstance = null;
        }
        try {
            // Release and close sit in separate try blocks, so a failed release still closes the
            // channel; nulling the fields afterwards prevents a second release.
            FileLock lock = this.instanceLock;
            if (lock != null) {
                lock.release();
            }
        } catch (Throwable throwable) {
        }
        try {
            AbstractInterruptibleChannel channel = this.lockChannel;
            if (channel != null) {
                channel.close();
            }
        } catch (Throwable throwable2) {
        }
        this.instanceLock = null;
        this.lockChannel = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Checks.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the latest one rather than the launch
        // intent.
        setIntent(intent);
    }

    /**
     * The camera fragment's isAdded state stands for all five tabs. On the first call every tab is
     * added and all but Home are hidden. On later calls the visible tab is chosen again, and in
     * both cases the pending bottom-navigation item is then selected.
     */
    public final void setupFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Checks.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
        Fragment target = this.cameraFragment;
        if (!target.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, this.settingsFragment, "Settings");
            transaction.hide(this.settingsFragment);
            transaction.add(R.id.fragment_container, this.wifiQueryFragment, "WifiQuery");
            transaction.hide(this.wifiQueryFragment);
            transaction.add(R.id.fragment_container, this.galleryFragment, "Gallery");
            transaction.hide(this.galleryFragment);
            transaction.add(R.id.fragment_container, target, "Camera");
            transaction.hide(target);
            Fragment home = homeFragment;
            transaction.add(R.id.fragment_container, home, "Home");
            transaction.commit();
            // Added now, so the tab selected below can be shown.
            fragmentManager.executePendingTransactions();
        } else {
            // Camera stays visible only if it is open and no close is pending. Open with a close
            // requested, or not open at all, both return the user to Home.
            boolean shouldShowCamera = this.cameraFragment.cameraOpened && !this.cameraFragment.closeRequested;
            if (!shouldShowCamera) {
                target = this.homeFragment;
            }
            showFragment(target);
        }
        BottomNavigationView bottomNav = this.bottomNav;
        if (bottomNav == null) {
            Checks.throwUninitializedPropertyAccessException("bottomNav");
            throw null;
        }
        int itemId = MainActivity.pendingNavItemId;
        // Selecting the item goes through the item-selection listener set in onCreate.
        bottomNav.setSelectedItemId(itemId);
        MainActivity.pendingNavItemId = R.id.nav_status;
    }

    /** Refreshes the status tab, which shows whether a USB camera is present. */
    @Override
    public final void refreshUsbDevice() {
        this.homeFragment.updateStatus();
    }

    /**
     * Does nothing for a fragment that isn't added. commitAllowingStateLoss lets a tab switch
     * after onSaveInstanceState go through without throwing, though that change may be lost on
     * restore.
     */
    public final void showFragment(Fragment f) {
        if (!f.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Checks.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The target is one of these five too; it is hidden along with the others, and the show
        // below wins within the same transaction, leaving it as the only visible tab.
        Iterator it = ArraysKt.asList(new Fragment[]{this.homeFragment, this.cameraFragment, this.galleryFragment, this.wifiQueryFragment, this.settingsFragment}).iterator();
        while (it.hasNext()) {
            Fragment other = (Fragment) it.next();
            if (other.isAdded()) {
                transaction.hide(other);
            }
        }
        transaction.show(f);
        transaction.commitAllowingStateLoss();
    }
}
