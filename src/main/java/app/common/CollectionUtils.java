package app.common;

import java.util.List;

import kotlin.collections.ArraysKt;

/** kotlin.collections.ArraysKt.take. */
public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> List<T> take(T[] array, int n) {
        return ArraysKt.take(array, n);
    }
}
