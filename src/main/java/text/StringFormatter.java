/*
 * Each helper joins its pieces in argument order, returning either a finished String or a
 * StringBuilder; several names are exact aliases of one another.
 */
package text;

/**
 * String-concatenation helpers: each joins its pieces in argument order, either into a String
 * or into a StringBuilder the caller goes on appending to.
 */
public final class StringFormatter {
    private StringFormatter() {}

    public static String format(String prefix, Object value) {
        // Concatenation writes a null value as "null", so format("id=", null) gives "id=null".
        return prefix + value;
    }

    public static String format(String prefix, Object value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder concat(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s1).append(s2).append(s3).append(s4).append(s5);
    }

    public static String join(String s1, String s2, String s3, String s4) {
        return s1 + s2 + s3 + s4;
    }

    public static String buildMessage(String s1, String s2, String s3, String s4) {
        return s1 + s2 + s3 + s4;
    }

    public static StringBuilder appendStrings(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s1).append(s2).append(s3).append(s4).append(s5);
    }

    public static StringBuilder appendInts(String s1, int i1, String s2, int i2, String s3) {
        // The ints are appended as decimal text, so appendInts("", 640, "x", 480, "") holds
        // 640x480.
        return new StringBuilder(s1).append(i1).append(s2).append(i2).append(s3);
    }

    public static StringBuilder dimensionBuilder(String s1, int i1, String s2, int i2, String s3) {
        // Same builder as appendInts.
        return appendInts(s1, i1, s2, i2, s3);
    }

    public static StringBuilder startBuilder(String s1, int i1, String s2, int i2, String s3) {
        // Same builder as appendInts.
        return appendInts(s1, i1, s2, i2, s3);
    }
}
