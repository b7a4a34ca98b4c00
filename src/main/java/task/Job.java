/*
 * Lets Kotlin code invoke a Java call() lambda as a Function0.
 */
package task;

import kotlin.jvm.functions.Function0;

/** kotlin.jvm.functions.Function0 written as call. */
public interface Job extends Function0<Object> {
    Object call();

    @Override
    default Object invoke() {
        return call();
    }
}
