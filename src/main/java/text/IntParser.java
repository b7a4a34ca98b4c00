/*
 * Parses decimal text and returns null instead of throwing on bad or out-of-range input; "12x", or
 * "3000000000" as an int, both give null.
 */
package text;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt.toIntOrNull / toLongOrNull. */
public final class IntParser {
    private IntParser() {}

    public static Integer parseInt(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static Integer parseIntOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static Long parseLong(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
