/*
 * Both methods default to doing nothing, so an implementer overrides only the outcome it needs;
 * FutureUtils.addCallback picks which one runs.
 */
package future;

/**
 * Guava's / CameraX's FutureCallback: one of the two is called once the future completes.
 * TaggedHandler overrides both; CameraCallbackTask, which also names this interface, overrides
 * neither, so by default the outcome is ignored.
 */
public interface FailureListener {
    default void onSuccess(Object result) {
    }

    default void onFailure(Throwable t) {
    }
}
