// Stand-in for an unidentified CameraX callback: receives one result.
package app.camera;

public interface ResultCallback<T> {
    void onResult(T result);
}
