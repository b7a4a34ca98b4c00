// Stand-in for CameraX's Futures.makeTimeoutFuture resolver (a lambda): passes the input's outcome
// to the completer, or fails it with a TimeoutException if the input is not done in time.
package future;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import com.google.common.util.concurrent.ListenableFuture;

import app.completer.Completer;
import app.completer.FutureTask;

public class TimedCompletion implements FutureTask {
    private final ListenableFuture input;
    private final Executor executor;
    private final long timeoutMillis;

    /** kind is the copy's tag for this role (1); it changes nothing. */
    public TimedCompletion(ListenableFuture input, Executor executor, long timeoutMillis, int kind) {
        this.input = input;
        this.executor = executor;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Object runTask(Completer completer) {
        input.addListener(() -> {
            try {
                completer.set(FutureUtils.getDone(input));
            } catch (ExecutionException e) {
                completer.setException(e.getCause());
            } catch (CancellationException e) {
                completer.setCancelled();
            }
        }, Runnable::run);
        if (!input.isDone()) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable timeout = () -> executor.execute(() -> completer.setException(
                    new TimeoutException("Future[" + input + "] is not done within " + timeoutMillis + " ms.")));
            handler.postDelayed(timeout, timeoutMillis);
            input.addListener(() -> handler.removeCallbacks(timeout), Runnable::run);
        }
        return "TimeoutFuture[" + input + "]";
    }
}
