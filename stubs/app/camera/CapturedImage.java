// Stand-in for an unidentified CameraX type: the argument of the ResultCallback CameraCallbackTask
// implements (which ignores it).
package app.camera;

public interface CapturedImage {
}
