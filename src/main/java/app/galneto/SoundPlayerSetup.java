/*
 * Hands a set of prepared MediaPlayer instances, a SoundPool and a session value to the USB camera
 * fragment, or releases all of them if the fragment's binding is null. The binding check chooses
 * exactly one of the two paths, so the resources are either stored or released, never both. Any of
 * the seven players may be null. Null players are skipped on release and stored as null otherwise.
 */
package app.galneto;

import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 设置音频播放器。
 * <p>把所有已创建的 MediaPlayer 与 SoundPool 赋值到 Fragment 的成员变量；
 * 如果 Fragment 的视图已销毁（binding 为空），则直接释放它们。</p>
 */
public final class SoundPlayerSetup implements Runnable {
    public final UsbCameraFragment owner;
    public final MediaPlayer player1;
    public final MediaPlayer player2;
    public final MediaPlayer player3;
    public final MediaPlayer player4;
    public final MediaPlayer player5;
    public final MediaPlayer player6;
    public final MediaPlayer player7;
    public final g3.n_2 soundPoolHolder;
    public final g3.l_2 sessionHolder;

    /**
     * @param owner           当前 Fragment 对象
     * @param soundPoolHolder 音频池持有者
     */
    public SoundPlayerSetup(UsbCameraFragment owner, MediaPlayer player1, MediaPlayer player2, MediaPlayer player3, MediaPlayer player4, MediaPlayer player5, MediaPlayer player6, MediaPlayer player7, g3.n_2 soundPoolHolder, g3.l_2 sessionHolder) {
        this.owner = owner;
        this.player1 = player1;
        this.player2 = player2;
        this.player3 = player3;
        this.player4 = player4;
        this.player5 = player5;
        this.player6 = player6;
        this.player7 = player7;
        this.soundPoolHolder = soundPoolHolder;
        this.sessionHolder = sessionHolder;
    }

    @Override
    public void run() {
        // The local names do not follow the values: sessionId holds the fragment, and
        // sessionRunnable and cameraRunnable hold player1 and player2.
        var sessionId = this.owner;
        var sessionRunnable = this.player1;
        var cameraRunnable = this.player2;
        var p3 = this.player3;
        var p4 = this.player4;
        var p5 = this.player5;
        var p6 = this.player6;
        var p7 = this.player7;
        var soundPool = this.soundPoolHolder;
        var session = this.sessionHolder;
        // With no binding, nothing is attached to the fragment, and every resource is released
        // instead.
        if (sessionId.binding == null) {
            if (sessionRunnable != null) {
                // Each release sits in its own try, so one failing player does not stop the others
                // from being released.
                try {
                    sessionRunnable.release();
                } catch (Throwable ignored) {
                }
            }
            if (cameraRunnable != null) {
                try {
                    cameraRunnable.release();
                } catch (Throwable ignored) {
                }
            }
            if (p3 != null) {
                try {
                    p3.release();
                } catch (Throwable ignored) {
                }
            }
            if (p4 != null) {
                try {
                    p4.release();
                } catch (Throwable ignored) {
                }
            }
            if (p5 != null) {
                try {
                    p5.release();
                } catch (Throwable ignored) {
                }
            }
            if (p6 != null) {
                try {
                    p6.release();
                } catch (Throwable ignored) {
                }
            }
            if (p7 != null) {
                try {
                    p7.release();
                } catch (Throwable ignored) {
                }
            }
            try {
                // The pool is read from the holder's a field. Release errors are ignored, and this
                // path returns in every case, so the assignments below never run.
                SoundPool pool = (SoundPool) soundPool.a;
                if (pool != null) {
                    pool.release();
                }
                return;
            } catch (Throwable ignored) {
                return;
            }
        }
        // player1 goes to mediaPlayer and player2 to recordStopPlayer, followed by the scan beep,
        // error, shutter, hint and record players. Constructor arguments must follow this order.
        sessionId.mediaPlayer = sessionRunnable;
        sessionId.recordStopPlayer = cameraRunnable;
        sessionId.scanBeepPlayer = p3;
        sessionId.errorPlayer = p4;
        sessionId.shutterPlayer = p5;
        sessionId.hintPlayer = p6;
        sessionId.recordPlayer = p7;
        sessionId.soundPool = (SoundPool) soundPool.a;
        // previewWidthMode is copied from the session holder's a field.
        sessionId.previewWidthMode = session.a;
    }
}
