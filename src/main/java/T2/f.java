package T2;

/** kotlin.Triple under its shrunk name: a, b and c are first, second and third. */
public class f implements java.io.Serializable {
    public final Object a;
    public final Object b;
    public final Object c;

    public f(Object a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public final kotlin.Triple<Object, Object, Object> toTriple() {
        return new kotlin.Triple<>(a, b, c);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof f && toTriple().equals(((f) o).toTriple());
    }

    @Override
    public int hashCode() {
        return toTriple().hashCode();
    }

    @Override
    public String toString() {
        return toTriple().toString();
    }
}
