package app.transform;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A step of a kotlin.sequences chain over source: kind 2 filter(function), kind 4 map(function),
 * kind 1 distinctBy(function).
 */
public final class TransformSequence implements Sequence<Object> {
    public final Sequence<Object> source;
    public final Function1<Object, Object> function;
    public final int kind;

    @SuppressWarnings("unchecked")
    public TransformSequence(Sequence<?> source, Function1<?, ?> function, int kind) {
        this.source = (Sequence<Object>) source;
        this.function = (Function1<Object, Object>) function;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Object> iterator() {
        switch (kind) {
            case 2:
                return SequencesKt.filter(source, (Function1) function).iterator();
            case 4:
                return SequencesKt.map(source, function).iterator();
            default:
                return SequencesKt.distinctBy(source, function).iterator();
        }
    }
}
