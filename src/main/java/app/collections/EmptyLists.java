package app.collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.EmptyList. */
public final class EmptyLists {
    public static final List<Object> EMPTY = CollectionsKt.emptyList();
    public static final List<Object> INSTANCE = EMPTY;

    private EmptyLists() {}
}
