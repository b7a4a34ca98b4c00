// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent under the name ActionCallback uses.
package video;

public interface CaptureEvent extends O.V_2 {
}
