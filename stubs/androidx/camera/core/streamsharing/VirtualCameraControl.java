// Stand-in for CameraX's androidx.camera.core.streamsharing.VirtualCameraControl: the camera control
// StreamSharing gives its children. The copies name its private mStreamSharingControl encoders.
package androidx.camera.core.streamsharing;

public class VirtualCameraControl {
    /** StreamSharing's snapshot control: its lambda over the StreamSharing (app.camera.CallbackDispatcher). */
    public final Object encoders;

    public VirtualCameraControl(Object streamSharingControl) {
        this.encoders = streamSharingControl;
    }
}
