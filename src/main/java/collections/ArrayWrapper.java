package collections;

import java.util.AbstractCollection;
import java.util.Iterator;

import kotlin.collections.ArraysKt;

/**
 * kotlin.collections.ArrayAsCollection: a read-only collection view of an array, which new
 * ArrayList(...) copies in one step. isVarargs is kept as the library keeps it.
 */
public final class ArrayWrapper<T> extends AbstractCollection<T> {
    public final T[] values;
    public final boolean isVarargs;

    public ArrayWrapper(T[] values, boolean isVarargs) {
        this.values = values;
        this.isVarargs = isVarargs;
    }

    @Override
    public Iterator<T> iterator() {
        return ArraysKt.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object[] toArray() {
        return values.clone();
    }
}
