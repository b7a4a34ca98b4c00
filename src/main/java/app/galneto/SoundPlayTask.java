/*
 * Runnable wrapper around a MediaActionSound so it can be posted with a delay: mode 0 plays sound
 * 0, the shutter click, and any other mode releases it. The caller posts the play task first and
 * the release task later, and the object must not be played after release.
 */
package app.galneto;

import android.media.MediaActionSound;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

public final class SoundPlayTask implements Runnable {
    public final int mode;
    public final MediaActionSound sound;

    public SoundPlayTask(MediaActionSound mediaActionSound, int i) {
        this.mode = i;
        this.sound = mediaActionSound;
    }

    @Override
    public final void run() {
        MediaActionSound mediaActionSound = this.sound;
        switch (this.mode) {
            case 0:
                int i = BuiltInCameraActivity.initMarker;
                mediaActionSound.play(0);
                return;
            default:
                int i2 = BuiltInCameraActivity.initMarker;
                mediaActionSound.release();
                return;
        }
    }
}
