// Stand-in for CameraX (not served): androidx.camera.video.Recording (stop/close end it; the Finalize event follows).
package androidx.camera.video;

public class Recording implements AutoCloseable {
    private final Recorder recorder;

    protected Recording(Recorder recorder) {
        this.recorder = recorder;
    }

    public void stop() {
        recorder.stop(this, VideoRecordEvent.Finalize.ERROR_NONE);
    }

    @Override
    public void close() {
        stop();
    }

    /** The stand-in has no pause: the recording keeps running. */
    public void pause() {
    }

    /**
     * Does nothing, where CameraX resumes a paused recording and sends a Resume event.
     */
    public void resume() {
    }

    public void mute(boolean muted) {
    }
}
