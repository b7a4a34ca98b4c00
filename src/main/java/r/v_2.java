/*
 * Static helpers that build strings by plain concatenation, plus one decoder for enum values
 * stored as ordinal plus one.
 */
package r;

/** String-concatenation helpers under short names, and an unboxed-enum ordinal helper. */
public final class v_2 {
    private v_2() {}

    public static String c(String prefix, int value, String suffix) {
        // Concatenation turns the int into decimal text, so c("w=", 640, "px") gives "w=640px".
        return prefix + value + suffix;
    }

    public static String e(String s1, String s2, String s3, String s4) {
        return s1 + s2 + s3 + s4;
    }

    public static StringBuilder g(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s1).append(s2).append(s3).append(s4).append(s5);
    }

    /** ordinal() of an unboxed enum value (ordinal + 1; 0 stands for null). */
    public static int k(int value) {
        // Zero encodes a null enum value, so it throws; otherwise a stored 3 gives ordinal 2.
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
