// Stand-in for CameraX (not served): androidx.camera.video.VideoOutput, with the stand-in's hooks for the
// VideoCapture that feeds it.
package androidx.camera.video;

public interface VideoOutput {
    /** Stand-in hook: the VideoCapture using this output was bound (true) or unbound (false). */
    default void onSourceChanged(VideoCapture<?> source, boolean bound) {
    }
}
