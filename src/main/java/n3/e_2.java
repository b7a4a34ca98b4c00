/*
 * Wraps one Kotlin Regex and keeps its Java Pattern beside it. containsMatchIn finds the pattern
 * anywhere in the input, while matches requires the whole input to match.
 */
package n3;

import java.util.regex.Pattern;

import kotlin.text.Regex;

/** kotlin.text.Regex: pattern is the compiled java.util.regex.Pattern it wraps. */
public class e_2 {
    public final Pattern pattern;
    public final Regex regex;

    public e_2(String pattern) {
        this.regex = new Regex(pattern);
        this.pattern = regex.toPattern();
    }

    public final boolean containsMatchIn(CharSequence input) {
        return regex.containsMatchIn(input);
    }

    public final boolean matches(CharSequence input) {
        return regex.matches(input);
    }

    @Override
    public String toString() {
        // Returns the pattern source, so new e_2("\\d+") prints as \d+.
        return pattern.toString();
    }
}
