package app.analytics;

import java.util.Set;

import kotlin.collections.SetsKt;

/** kotlin.collections.EmptySet. */
public final class EmptySetHolder {
    public static final Set<Object> instance = SetsKt.emptySet();

    private EmptySetHolder() {}
}
