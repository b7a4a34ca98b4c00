/*
 * a starts at 0, and every holder of the object shares each write to it.
 */
package g3;

/** kotlin.jvm.internal.Ref.IntRef: a mutable int a lambda can write. The int argument is unused. */
public class l_2 {
    public int a;

    public l_2(int unused) {}
}
