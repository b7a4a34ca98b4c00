package app.camera;

/** A CameraX camera-camera2 type WorkerTask's library lambdas (kind 0 and default) pass on; the app creates none. */
public interface ChoiceAdapter {
}
