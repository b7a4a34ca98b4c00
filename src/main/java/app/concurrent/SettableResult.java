package app.concurrent;

/** A ListenableFuture (the surface future a completer sets). */
public interface SettableResult extends W1.a_2 {
}
