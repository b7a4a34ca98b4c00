package app.async;

/** A ListenableFuture, as an AsyncFunction returns it. */
public interface FutureResult extends W1.a_2 {
}
