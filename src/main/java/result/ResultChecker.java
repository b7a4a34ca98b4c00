/*
 * Tells a successful value from a failure without unwrapping the successful one.
 */
package result;

/** kotlin.Result.exceptionOrNull for values that are either a result or an ErrorResult. */
public final class ResultChecker {
    private ResultChecker() {}

    public static Throwable exceptionOrNull(Object result) {
        // Any value other than an ErrorResult, null included, counts as success and yields null.
        return result instanceof ErrorResult ? ((ErrorResult) result).error : null;
    }

    public static Throwable getError(Object result) {
        return exceptionOrNull(result);
    }
}
