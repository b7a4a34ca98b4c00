/*
 * Marks a failed computation by carrying its exception; ResultChecker pulls the exception out by
 * an instanceof test.
 */
package result;

/**
 * kotlin.Result.Failure: the value a runCatching block leaves when it threw. Callers test for it
 * with instanceof; error is the exception.
 */
public class ErrorResult implements java.io.Serializable {
    public final Throwable error;

    public ErrorResult(Throwable error) {
        this.error = error;
    }

    @Override
    public boolean equals(Object other) {
        // Two failures are equal only when their exceptions are equal, which for Throwable means
        // the same object, so two separate exceptions with the same message differ.
        return other instanceof ErrorResult && java.util.Objects.equals(error, ((ErrorResult) other).error);
    }

    @Override
    public int hashCode() {
        // A null-safe hash that agrees with equals.
        return error == null ? 0 : error.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + error + ")";
    }
}
