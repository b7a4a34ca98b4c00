/*
 * Stateless static helpers. Through Java string concatenation and StringBuilder.append, any null
 * piece becomes the text null.
 */
package app.camera;

/**
 * String-concatenation helpers (file names, log keys, query pairs): each joins its pieces in
 * argument order, either into a String or onto a StringBuilder the caller goes on appending to.
 */
public final class FileNameFormatter {
    private FileNameFormatter() {}

    public static String join(String first, String second) {
        return first + second;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Appends into the caller's builder, so its contents change, and returns the whole accumulated
     * text, not just the two pieces. For example, sb holding "a" with "b" and "c" returns "abc".
     */
    public static String build(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * The ints are appended as decimal text. For example, (sb, 3, "x", 4, ".jpg") adds "3x4.jpg"
     * and returns the same builder for chaining.
     */
    public static StringBuilder append(StringBuilder sb, int first, String second, int third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
        return sb;
    }

    public static StringBuilder appendFields(StringBuilder sb, int first, String second, int third, String fourth) {
        return append(sb, first, second, third, fourth);
    }
}
