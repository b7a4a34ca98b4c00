package app.fragment.error;

import androidx.fragment.app.Fragment;

/**
 * A FragmentStateException, so a handler for that type also catches this.
 */
public final class FragmentNotAttachedException extends FragmentStateException {
    /**
     *
     * @param fragment    The {@link Fragment} that is the context for this exception.
     * @param message     The exception message.
     */
    public FragmentNotAttachedException(final Fragment fragment, final String message) {
        super(fragment, message);
    }
}
