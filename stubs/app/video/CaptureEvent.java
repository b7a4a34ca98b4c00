// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent under the name CaptureResultCallback uses.
package app.video;

public interface CaptureEvent extends O.V_2 {
}
