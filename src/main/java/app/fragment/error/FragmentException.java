package app.fragment.error;

import androidx.fragment.app.Fragment;

/**
 * Unchecked base that carries the fragment involved, so handlers can inspect it.
 */
public abstract class FragmentException extends RuntimeException {

    /**
     * The {@link Fragment} that is the context for this exception.
     */
    public final Fragment fragment;

    public FragmentException(final Fragment fragment, final String message) {
        super(message);

        this.fragment = fragment;
    }
}
