// Stand-in for CameraX (not served): androidx.camera.video.VideoRecordEvent under its short name.
package O;

public interface V_2 {
}
