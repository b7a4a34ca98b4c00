package app.fragment.error;

import androidx.fragment.app.Fragment;

/**
 * Intermediate base class for fragment exceptions.
 */
public abstract class FragmentStateException extends FragmentException {
    /**
     *
     * @param fragment    The {@link Fragment} that is the context for this exception.
     * @param message     The exception message.
     */
    public FragmentStateException(final Fragment fragment, final String message) {
        // Its two subclasses here are FragmentNotAttachedException and FragmentNotFoundException;
        // catching this type handles both.
        super(fragment, message);
    }
}
