/*
 * Joins two or three strings by plain concatenation and turns any value into text.
 */
package A;

/** String-concatenation helpers under short names. */
public final class h_2 {
    private h_2() {}

    public static String C(String first, String second) {
        return first + second;
    }

    public static String J(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    /** The name of an enum constant (its toString), as the "Unknown state: " messages print it. */
    public static String Q(Object value) {
        // String.valueOf yields "null" for a null value instead of throwing.
        return String.valueOf(value);
    }
}
