package app.collections;

import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/** kotlin.collections helpers over arrays and collections: listOf(array), indices. */
public final class ArrayUtils {
    private ArrayUtils() {}

    /** listOf(*elements) */
    public static <T> List<T> asList(T[] elements) {
        return ArraysKt.asList(elements);
    }

    /** Collection.indices */
    public static IntRange indices(Collection<?> collection) {
        return CollectionsKt.getIndices(collection);
    }
}
