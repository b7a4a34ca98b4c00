/*
 * Turns LogField arrays or kotlin Pairs into maps. Every varargs entry point ends in map, which
 * calls mapOf, so the map keeps insertion order and a repeated key keeps the value of its last
 * pair.
 */
package app.analytics;

import java.util.Map;

import app.common.LogField;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * kotlin.collections.MapsKt under the names the log call sites use: each builds the map of its
 * fields (mapOf, putAll, mapCapacity). The log line that read the map is gone, so callers drop it.
 */
public final class Analytics {
    private Analytics() {}

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> map(Pair<?, ?>[] pairs) {
        // The double cast is needed because Java rejects a direct cast from Map<K, V> to
        // Map<Object, Object>; the cast is unchecked.
        return (Map<Object, Object>) (Map<?, ?>) MapsKt.mapOf((Pair[]) pairs);
    }

    public static Map<Object, Object> of(LogField... fields) {
        return map(LogField.toPairs(fields));
    }

    public static Map<Object, Object> track(LogField... fields) {
        return of(fields);
    }

    public static Map<Object, Object> record(LogField... fields) {
        return of(fields);
    }

    public static Map<Object, Object> logEvent(LogField... fields) {
        return of(fields);
    }

    /** putAll(pairs) into destination, which is returned. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<Object, Object> recordAll(LogField[] fields, Map destination) {
        // Writes into the caller's map, which must therefore be mutable: destination {a=1} with
        // fields (a,2) and (b,3) becomes {a=2, b=3}.
        MapsKt.putAll(destination, (Pair[]) LogField.toPairs(fields));
        return destination;
    }

    public static Map<Object, Object> track(Pair<?, ?>... pairs) {
        return map(pairs);
    }

    public static Map<Object, Object> fieldsOf(Pair<?, ?>... pairs) {
        return map(pairs);
    }

    @SuppressWarnings("unchecked")
    public static Map<Object, Object> fieldOf(Pair<?, ?> pair) {
        return (Map<Object, Object>) (Map<?, ?>) MapsKt.mapOf(pair);
    }

    /** mapCapacity: the HashMap/HashSet capacity that holds expectedSize entries. */
    public static int capacityFor(int expectedSize) {
        // Sized for HashMap's 0.75 load factor: 6 expected entries give 6 / 0.75 + 1 = 9.
        return MapsKt.mapCapacity(expectedSize);
    }
}
