/*
 * Lets code implement execute while Kotlin callers still use invoke.
 */
package app.functions;

import kotlin.jvm.functions.Function0;

/** kotlin.jvm.functions.Function0 written as execute. */
public interface Job extends Function0<Object> {
    Object execute();

    @Override
    default Object invoke() {
        return execute();
    }
}
