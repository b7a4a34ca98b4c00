package d;

/** Material's R.styleable under its shrunk name: w is TextAppearance. */
public final class a_2 {
    public static final int[] w = com.google.android.material.R.styleable.TextAppearance;

    private a_2() {}
}
