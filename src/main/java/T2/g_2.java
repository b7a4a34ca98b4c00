/*
 * Holds one shared Unit reference; the private constructor blocks instances.
 */
package T2;

/** kotlin.Unit under its short name: c is Unit.INSTANCE. */
public final class g_2 {
    public static final kotlin.Unit c = kotlin.Unit.INSTANCE;

    private g_2() {}
}
