/*
 * Adds nothing to its unchecked parent but the message, so catch sites can handle it as a plain
 * cancellation.
 */
package app.errors;

import androidx.core.os.OperationCanceledException;

/** androidx.core's OperationCanceledException: the analysis was cancelled (the use case detached). */
public final class UnknownCameraTypeException extends OperationCanceledException {
    public UnknownCameraTypeException(String message) {
        super(message);
    }
}
