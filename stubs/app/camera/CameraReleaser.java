// Stand-in for an unidentified CameraX type that CameraCallbackTask (kind 9) releases after the
// session.
package app.camera;

public interface CameraReleaser {
    void release();
}
