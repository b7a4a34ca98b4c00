/*
 * Runs jobs for UsbCameraFragment chosen by mode. Mode 0 frees storage for loop recording by
 * deleting pending videos until at least 1 GiB is free, then posts UsbCameraTask mode 0 if
 * anything was deleted. Mode 1 builds the fragment's sound players and a capture SoundPool, then
 * posts SoundPlayerSetup to pass them over on the main handler. Any other mode queues a mode-0
 * check on backgroundExecutor and refreshes the UI.
 */
package app.galneto;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.StatFs;

import app.express.ExpressRepository;
import app.camera.util.CameraUiUtils;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

public final class StorageCheckTask implements Runnable {
    public final Context context;
    public final int mode;
    public final UsbCameraFragment fragment;

    public StorageCheckTask(UsbCameraFragment usbCameraFragment, Context context, int i) {
        this.mode = i;
        this.fragment = usbCameraFragment;
        this.context = context;
    }

    @Override
    public final void run() {
        Object obj;
        int mode = this.mode;
        Context context = this.context;
        UsbCameraFragment fragment = this.fragment;
        switch (mode) {
            case 0:
                try {
                    Context applicationContext = context.getApplicationContext();
                    boolean z = false;
                    // Loop recording counts as on when the setting has never been saved.
                    if (applicationContext.getSharedPreferences("galneto_settings", 0).getBoolean("loop_record", true)) {
                        int deletedCount = 0;
                        // Loop recording: delete old videos while free space is below 1 GiB, at most 10 per run
                        while (true) {
                            // If StatFs fails, free space stays at Long.MAX_VALUE, which ends the
                            // loop without deleting anything.
                            long j = Long.MAX_VALUE;
                            try {
                                StatFs statFs = new StatFs(CameraUiUtils.getMediaDir(context).getAbsolutePath());
                                // Free bytes are blocks times block size; for example, 100000
                                // blocks of 4096 bytes is 409,600,000 bytes, which is below
                                // 1073741824, so deletion continues.
                                j = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                            } catch (Throwable unused) {
                            }
                            try {
                                // The loop stops when there is enough space, when ten files have
                                // been deleted in this run, or when deleteFirstPendingVideo
                                // returns null; an exception from it also ends the loop.
                                if (j < 1073741824L && deletedCount < 10 && ExpressRepository.deleteFirstPendingVideo(context) != null) {
                                    deletedCount++;
                                    z = true;
                                    continue;
                                }
                            } catch (Throwable unused2) {
                            }
                            break;
                        }
                    }
                    obj = Boolean.valueOf(z);
                } catch (Throwable th) {
                    obj = new Result.Failure(th);
                }
                // A Result.Failure counts as false, so any exception means no follow-up task; the
                // follow-up also requires the binding to still exist.
                if (((Boolean) (obj instanceof Result.Failure ? Boolean.FALSE : obj)).booleanValue() && fragment.binding != null) {
                    fragment.mainHandler.post(new UsbCameraTask(fragment, 0));
                    return;
                }
                return;
            case 1:
                Intrinsics.checkNotNull(context);
                // All seven raw-sound players are created here before anything is posted.
                MediaPlayer dstartPlayer = UsbCameraFragment.createRawPlayer(context, "dstart");
                MediaPlayer dstopPlayer = UsbCameraFragment.createRawPlayer(context, "dstop");
                MediaPlayer dingPlayer = UsbCameraFragment.createRawPlayer(context, "ding");
                MediaPlayer dingdingPlayer = UsbCameraFragment.createRawPlayer(context, "dingding");
                MediaPlayer capturePlayer = UsbCameraFragment.createRawPlayer(context, "capture");
                MediaPlayer repeatPlayer = UsbCameraFragment.createRawPlayer(context, "repeat");
                MediaPlayer stopPlayer = UsbCameraFragment.createRawPlayer(context, "stop");
                // soundPoolRef.a and soundIdRef.a start empty and are filled only when a capture
                // raw resource exists; on any error both are reset to null and 0, so
                // SoundPlayerSetup always gets a matching pair.
                g3.n_2 soundPoolRef = new g3.n_2(0);
                g3.l_2 soundIdRef = new g3.l_2(0);
                try {
                    int identifier = context.getResources().getIdentifier("capture", "raw", context.getPackageName());
                    if (identifier != 0) {
                        // A limit of one stream allows only one capture sound to play at a time.
                        SoundPool soundPool = new SoundPool.Builder().setMaxStreams(1).build();
                        soundPoolRef.a = soundPool;
                        soundIdRef.a = soundPool.load(context, identifier, 1);
                    }
                } catch (Throwable unused3) {
                    soundPoolRef.a = null;
                    soundIdRef.a = 0;
                }
                fragment.mainHandler.post(new SoundPlayerSetup(fragment, dstartPlayer, dstopPlayer, dingPlayer, dingdingPlayer, capturePlayer, repeatPlayer, stopPlayer, soundPoolRef, soundIdRef));
                return;
            default:
                // The storage check runs on backgroundExecutor while refreshUi runs at once on the
                // current thread, so the UI refresh does not wait for any file deletion.
                StorageCheckTask task = new StorageCheckTask(fragment, context, 0);
                fragment.backgroundExecutor.execute(task);
                fragment.refreshUi();
                return;
        }
    }
}
