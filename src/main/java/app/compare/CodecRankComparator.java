/*
 * Subclasses supply only the key, and compare handles nulls and ordering.
 */
package app.compare;

import java.util.Comparator;

/**
 * Kotlin's compareBy(selector): orders items by the Comparable key {@link #key} gives (nulls
 * first), ascending.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class CodecRankComparator implements Comparator<Object> {
    protected abstract Comparable key(Object item);

    @Override
    public int compare(Object a, Object b) {
        Comparable ka = key(a);
        Comparable kb = key(b);
        // The identity check returns 0 when both keys are null or are the same object, so the
        // checks below see at most one null.
        if (ka == kb) return 0;
        if (ka == null) return -1;
        if (kb == null) return 1;
        return ka.compareTo(kb);
    }
}
