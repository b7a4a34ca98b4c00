package app.fragment.error;

import androidx.fragment.app.Fragment;

/**
 * Extends FragmentException directly, so a catch of FragmentStateException does not catch it.
 */
public final class InvalidFragmentException extends FragmentException {
    /**
     *
     * @param fragment    The {@link Fragment} that is the context for this exception.
     * @param message     The exception message.
     */
    public InvalidFragmentException(final Fragment fragment, final String message) {
        super(fragment, message);
    }
}
