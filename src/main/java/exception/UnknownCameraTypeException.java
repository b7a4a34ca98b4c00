/*
 * Carries neither message nor cause, because it calls only the superclass's no-argument
 * constructor.
 */
package exception;

/** kotlin.NoWhenBranchMatchedException: a when over a sealed type met a subclass it does not list. */
public final class UnknownCameraTypeException extends kotlin.NoWhenBranchMatchedException {
    public UnknownCameraTypeException() {
        super();
    }
}
