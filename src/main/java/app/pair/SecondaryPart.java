package app.pair;

/** One part a ListenerPair holds (DefaultConfig passes DefaultListener and ExecutorListener). */
public interface SecondaryPart {
}
