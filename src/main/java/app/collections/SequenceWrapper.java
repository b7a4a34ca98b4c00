/*
 * Wraps a source as a Kotlin Sequence and chooses how to iterate it from the kind fixed at
 * construction.
 */
package app.collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A kotlin.sequences.Sequence over source. kind 0: Iterable.asSequence(); kind 2: the source
 * sequence sortedDescending(); any other kind: source is already a sequence.
 */
public final class SequenceWrapper implements Sequence<Object> {
    public final Object source;
    public final int kind;

    public SequenceWrapper(Object source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Object> iterator() {
        // Each call builds a new iterator, so with kind 2 the source is read and sorted again on
        // every pass. With kind 1 or any unlisted kind, a source that is not a Sequence throws
        // ClassCastException.
        switch (kind) {
            case 0:
                return ((Iterable<Object>) source).iterator();
            case 2:
                return SequencesKt.sortedDescending((Sequence) source).iterator();
            default:
                return ((Sequence<Object>) source).iterator();
        }
    }
}
