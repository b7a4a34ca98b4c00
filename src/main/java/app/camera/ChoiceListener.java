/*
 * Stores the given lock object unchanged; nothing in this class uses it.
 */
package app.camera;

/** The lock-holding state TaggedHandler's default kinds keep as target. */
public final class ChoiceListener {
    public final Object lock;

    public ChoiceListener(Object lock) {
        this.lock = lock;
    }
}
