package app.text;

import java.util.regex.Matcher;

/** kotlin.text.MatcherMatchResult: a successful match of matcher over input. */
public final class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public final String getValue() {
        return matcher.group();
    }
}
