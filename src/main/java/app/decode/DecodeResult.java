package app.decode;

/** A CameraX config value WorkerTask kind 0 (a camera-camera2 lambda the app never creates) passes on. */
public interface DecodeResult {
}
