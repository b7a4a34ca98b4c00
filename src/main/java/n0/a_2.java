package n0;

/** androidx.core's R.styleable under its shrunk name: b is FontFamily. */
public final class a_2 {
    public static final int[] b = androidx.core.R.styleable.FontFamily;

    private a_2() {}
}
