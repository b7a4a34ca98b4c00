/*
 * Adds no state or behaviour; the constructor hands both values straight to LogField.
 */
package T2;

/**
 * kotlin.Pair under its short name: a and b are first and second. It is an app.common.LogField,
 * so an array of these can go where a LogField[] is taken.
 */
public final class b_2 extends app.common.LogField {
    public b_2(Object a, Object b) {
        super(a, b);
    }
}
