/*
 * a starts at 0L, and every holder of the object sees the writes to it.
 */
package g3;

/** kotlin.jvm.internal.Ref.LongRef: a mutable long a lambda can write. The int argument is unused. */
public class m_2 {
    public long a;

    public m_2(int unused) {}
}
