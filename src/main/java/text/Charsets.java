package text;

import java.nio.charset.Charset;

/** kotlin.text.Charsets: DEFAULT_CHARSET is UTF-8, what Kotlin's reader()/readText() use. */
public final class Charsets {
    public static final Charset DEFAULT_CHARSET = kotlin.text.Charsets.UTF_8;

    private Charsets() {}
}
