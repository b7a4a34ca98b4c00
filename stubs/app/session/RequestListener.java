// Stand-in for CameraX (not served): the adapter that forwards capture events to the
// CameraCaptureSession.CaptureCallback it wraps.
package app.session;

public class RequestListener {
    public final Object listener;

    public RequestListener(Object listener) {
        this.listener = listener;
    }
}
