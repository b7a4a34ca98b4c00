package app.fragment.error;

import androidx.fragment.app.Fragment;

/**
 * Caught together with FragmentNotAttachedException by any handler for FragmentStateException.
 */
public final class FragmentNotFoundException extends FragmentStateException {
    /**
     *
     * @param fragment    The {@link Fragment} that is the context for this exception.
     * @param message     The exception message.
     */
    public FragmentNotFoundException(final Fragment fragment, final String message) {
        super(fragment, message);
    }
}
