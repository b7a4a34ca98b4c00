/*
 * Static helpers that hand the app's collection calls to kotlin.collections.CollectionsKt,
 * changing argument order or the default-argument mask where the Kotlin signature differs. join
 * and joinToString always use an empty prefix and postfix, no limit and "..." as the truncation
 * marker. The other methods forward directly or make a copy.
 */
package app.collections;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * kotlin.collections.CollectionsKt under the names the tree calls. getOrNull takes the index
 * first; join/joinToString are joinToString$default, where bit 5 (32) of mask means
 * "no transform".
 */
public final class CollectionUtils {
    private CollectionUtils() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String joinToString(Iterable iterable, CharSequence separator, Function1 transform, int mask) {
        // Example: mask 32 passes a null transform, so each element is written as its own string;
        // mask 0 keeps transform. The limit of -1 means every element is joined, so the "..."
        // marker never appears.
        return CollectionsKt.joinToString(iterable, separator, "", "", -1, "...",
                (mask & 32) != 0 ? null : transform);
    }

    @SuppressWarnings("rawtypes")
    public static String join(Iterable iterable, CharSequence separator, Function1 transform, int mask) {
        return joinToString(iterable, separator, transform, mask);
    }

    public static <T> T first(List<T> list) {
        return CollectionsKt.first(list);
    }

    public static <T> T firstOrNull(Iterable<T> iterable) {
        return CollectionsKt.firstOrNull(iterable);
    }

    /**
     * An index out of range, negative ones included, gives null instead of throwing.
     */
    public static <T> T getOrNull(int index, List<T> list) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static <T> List<T> toList(Iterable<T> iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static <T> java.util.ArrayList<T> copyToArrayList(Collection<T> collection) {
        return new java.util.ArrayList<>(CollectionsKt.toMutableList(collection));
    }

    /** The collection retainAll takes for an iterable: the iterable itself when it is one. */
    public static <T> Collection<T> toCollection(Iterable<T> iterable) {
        // A List or Set comes back as the same object with no copy. Any other Iterable is read
        // once into a new list.
        return iterable instanceof Collection ? (Collection<T>) iterable : CollectionsKt.toList(iterable);
    }
}
