/*
 * A callback pair: onNewData is called for each new value and onError for a failure.
 */
package app.camera;

/** camera-core's Observable.Observer: new data or an error from the observed source. */
public interface FutureListener {
    void onNewData(Object value);

    void onError(Throwable t);
}
