// Stand-in for CameraX (not served): the Recorder-internal holder of its audio source under its short name (b;
// UiRunnable kind 3 mutes it).
package O;

public final class w {
    public R.c_2 b;
}
