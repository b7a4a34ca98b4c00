/*
 * Two values shown to Java code as a Kotlin Pair, under several field names that all point to the
 * same two objects set once in the constructor. Equality, hashing and text all go through toPair,
 * so two LogFields are equal exactly when their first values and second values are equal.
 */
package app.common;

import kotlin.Pair;

/**
 * kotlin.Pair as the tree builds it from Java: first and second. The same two values are also read
 * as a and b (the short names, see T2.b_2) and, in StatusFragment, as textId and color.
 */
public class LogField implements java.io.Serializable {
    public final Object first;
    public final Object second;
    public final Object textId;
    public final Object color;
    public final Object a;
    public final Object b;

    public LogField(Object first, Object second) {
        this.first = first;
        this.second = second;
        this.textId = first;
        this.color = second;
        this.a = first;
        this.b = second;
    }

    public final Pair<Object, Object> toPair() {
        return new Pair<>(first, second);
    }

    /**
     * Converts the array in order, and an empty array gives an empty array. A null element throws
     * NullPointerException.
     */
    public static Pair<?, ?>[] toPairs(LogField[] fields) {
        Pair<?, ?>[] pairs = new Pair<?, ?>[fields.length];
        for (int i = 0; i < fields.length; i++) {
            pairs[i] = fields[i].toPair();
        }
        return pairs;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogField && toPair().equals(((LogField) o).toPair());
    }

    @Override
    public int hashCode() {
        return toPair().hashCode();
    }

    @Override
    public String toString() {
        return toPair().toString();
    }
}
