/*
 * Completion listener that releases a MediaPlayer once playback ends, so a player created for a
 * single sound frees its resources without anyone holding a reference to it. Both modes perform
 * the same release.
 */
package app.galneto;

import android.media.MediaPlayer;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

public final class PlayerReleaser implements MediaPlayer.OnCompletionListener {
    public final int mode;

    public PlayerReleaser(int i) {
        this.mode = i;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                int i = BuiltInCameraActivity.initMarker;
                mediaPlayer.release();
                return;
            default:
                int i2 = BuiltInCameraActivity.initMarker;
                mediaPlayer.release();
                return;
        }
    }
}
