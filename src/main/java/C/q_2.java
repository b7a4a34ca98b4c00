/*
 * Builds a future from a resolver callback through CallbackToFutureAdapter.getFuture and passes it
 * to e0.l_2.of, whose result is returned.
 */
package C;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** androidx.concurrent's CallbackToFutureAdapter under its short name: t is getFuture. */
public final class q_2 {
    private q_2() {}

    public static e0.l_2 t(CallbackToFutureAdapter.Resolver<Object> resolver) {
        return e0.l_2.of(CallbackToFutureAdapter.getFuture(resolver));
    }
}
