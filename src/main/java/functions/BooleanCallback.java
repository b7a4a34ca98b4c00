/*
 * Sends f on to accept, so the same object answers f, invoke and accept with the result of its
 * accept.
 */
package functions;

/**
 * kotlin.jvm.functions.Function1 as ValueInputCallback writes it (accept). It is an f3.l_2, so it
 * goes both where an l_2 and where an app.functions.BooleanCallback is taken. Implementations
 * write accept.
 */
public interface BooleanCallback extends f3.l_2 {
    @Override
    default Object f(Object value) {
        return accept(value);
    }
}
