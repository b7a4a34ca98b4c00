package app.pair;

/**
 * Holds the two parts passed in; both fields are final and set only by the constructor.
 */
public final class ListenerPair {
    public final PrimaryPart primary;
    public final SecondaryPart secondary;

    // The third argument is accepted but not stored.
    public ListenerPair(PrimaryPart primary, SecondaryPart secondary, Object ignored) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
