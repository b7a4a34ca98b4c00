package T2;

/** kotlin.Result.Failure under its shrunk name: a is the exception. */
public final class c_2 extends result.ErrorResult {
    public final Throwable a;

    public c_2(Throwable exception) {
        super(exception);
        this.a = exception;
    }
}
