package p1;

/** Material's R.styleable under its shrunk name: y is MaterialTextAppearance. */
public final class a_2 {
    public static final int[] y = com.google.android.material.R.styleable.MaterialTextAppearance;

    private a_2() {}
}
