/*
 * Both invoke and accept route to f, so an implementer supplies only f and every calling path gets
 * f's result.
 */
package f3;

/**
 * kotlin.jvm.functions.Function1 under its short name: implementations write f, and invoke and
 * accept hand to it. It is an app.functions.BooleanCallback, so it goes where one is taken.
 */
public interface l_2 extends app.functions.BooleanCallback {
    Object f(Object value);

    @Override
    default Object invoke(Object value) {
        return f(value);
    }

    @Override
    default Object accept(Object value) {
        return f(value);
    }
}
