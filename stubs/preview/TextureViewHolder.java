// Stand-in for CameraX (not served): androidx.camera.view.PreviewStreamStateObserver (camera
// info, the preview-stream-state live data, the implementation).
package preview;

public class TextureViewHolder {
    public final Object cameraInfo;
    public final Object streamState;
    public final ViewImplementation implementation;

    public TextureViewHolder(Object cameraInfo, Object streamState, ViewImplementation implementation) {
        this.cameraInfo = cameraInfo;
        this.streamState = streamState;
        this.implementation = implementation;
    }
}
