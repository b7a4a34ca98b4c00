/*
 * Lets implementers write either invoke or accept. If neither is overridden, the two defaults call
 * each other until the stack overflows.
 */
package app.functions;

import kotlin.jvm.functions.Function1;

/**
 * kotlin.jvm.functions.Function1, as the tree implements and calls it: under invoke and under
 * accept. An implementation overrides one of the two; the other hands to it.
 */
public interface BooleanCallback extends Function1<Object, Object> {
    @Override
    default Object invoke(Object value) {
        return accept(value);
    }

    default Object accept(Object value) {
        return invoke(value);
    }
}
