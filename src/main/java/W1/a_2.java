/*
 * Implementers write only a(listener, executor); the default addListener forwards Guava's
 * registration call there, so both names reach one method.
 */
package W1;

import java.util.concurrent.Executor;

import com.google.common.util.concurrent.ListenableFuture;

/** Guava's ListenableFuture under its short name: a(listener, executor) is addListener. */
public interface a_2 extends ListenableFuture<Object> {
    void a(Runnable listener, Executor executor);

    @Override
    default void addListener(Runnable listener, Executor executor) {
        a(listener, executor);
    }
}
