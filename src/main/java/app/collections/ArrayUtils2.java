package app.collections;

import kotlin.collections.CollectionsKt;

/**
 * collectionSizeOrDefault(iterable, 10): the capacity for a list built from an iterable, under the
 * three names the tree calls it by.
 */
public final class ArrayUtils2 {
    private ArrayUtils2() {}

    public static int collectionSizeOrDefault(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }

    public static int capacityFor(Iterable<?> iterable) {
        return collectionSizeOrDefault(iterable);
    }

    public static int toList(Iterable<?> iterable) {
        return collectionSizeOrDefault(iterable);
    }
}
