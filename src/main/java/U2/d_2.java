package U2;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** kotlin.collections.CollectionsKt under its shrunk names. */
public final class d_2 {
    private d_2() {}

    /** joinToString$default(iterable, separator, transform, mask) */
    @SuppressWarnings("rawtypes")
    public static String d0(Iterable iterable, CharSequence separator, Function1 transform, int mask) {
        return app.collections.CollectionUtils.joinToString(iterable, separator, transform, mask);
    }

    /** toList */
    public static <T> List<T> f0(Iterable<T> iterable) {
        return kotlin.collections.CollectionsKt.toList(iterable);
    }

    /** firstOrNull */
    public static <T> T b0(List<T> list) {
        return kotlin.collections.CollectionsKt.firstOrNull(list);
    }
}
