/*
 * a starts null and is read and written directly by each holder.
 */
package g3;

/** kotlin.jvm.internal.Ref.ObjectRef: a mutable reference a lambda can write. The int argument is unused. */
public class n_2 {
    public Object a;

    public n_2(int unused) {}
}
