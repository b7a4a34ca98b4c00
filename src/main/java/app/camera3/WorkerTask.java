/*
 * Runnable that carries three unrelated jobs, picked by taskType, with up to six untyped arguments
 * that each job casts to the types it needs. Type 0 forwards five arguments to bindEntry on the
 * first one. Type 1 downloads and decodes an image from a URL string resource on whichever thread
 * runs the task, then posts a success or error runnable to the fragment's activity UI thread. Any
 * other type rebinds a camera use case and refreshes the controller. Callers must pass arguments
 * in the order their case casts them, or run() throws ClassCastException.
 */
package app.camera3;

import app.camera.OrderItem;
import app.camera.UseCaseSpec;
import app.camera.ViewSpec;
import app.camera.ErrorNotice;
import app.camera.ChoiceAdapter;

import app.decode.DecodeResult;

import app.settings.SettingsFragment;
import app.settings.BackgroundTaskRunnable;

import app.imageanalysis.CloseUtils;

import android.app.Dialog;

import com.miriza.sellerhelper.R;

import app.refs.BitmapHolder;

import app.controller.CameraController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class WorkerTask implements Runnable {
    public final int taskType;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    /**
     * The int comes last, and first through sixth keep the argument order, so each case in run()
     * reads them by position.
     */
    public WorkerTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, int i) {
        this.taskType = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
        this.fifth = obj5;
        this.sixth = obj6;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.taskType;
        Object obj = this.second;
        Object obj2 = this.first;
        // Only 0 and 1 select specific jobs; every other value, negatives included, falls through
        // to the camera reset branch.
        switch (i) {
            case 0:
                ((StatusBinding) obj2).bindEntry((OrderItem) obj, (OrderItem) this.third, (DecodeResult) this.fourth, (DecodeResult) this.fifth, (Map.Entry) this.sixth);
                return;
            case 1:
                SettingsFragment settingsFragment = (SettingsFragment) obj2;
                Dialog callback = (Dialog) obj;
                BitmapHolder bitmapHolder = (BitmapHolder) this.third;
                ProgressBar qrImgProgress = (ProgressBar) this.fourth;
                ImageView qrImageView = (ImageView) this.fifth;
                Context context = (Context) this.sixth;
                try {
                    // URL.openStream does blocking network I/O, so this case has to run off the UI
                    // thread.
                    InputStream open = new URL(context.getString(R.string.contact_image_url)).openStream();
                    Bitmap decodeStream;
                    try {
                        decodeStream = BitmapFactory.decodeStream(open);
                    } catch (Throwable th) {
                        CloseUtils.closeStream(open, th);
                        throw th;
                    }
                    // Reached once decoding returns, so the stream is closed whether or not a
                    // bitmap was produced.
                    CloseUtils.closeStream(open, null);
                    // BitmapFactory returns null for undecodable data instead of throwing, so that
                    // case becomes an IOException and takes the same error path.
                    if (decodeStream == null) {
                        throw new IOException("图片解码失败");
                    }
                    // getActivity() is null once the fragment is detached, and the decoded bitmap
                    // is then dropped without touching any views.
                    Activity activity = settingsFragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new BackgroundTaskRunnable(callback, bitmapHolder, decodeStream, qrImgProgress, qrImageView, 0));
                        return;
                    }
                    return;
                } catch (Throwable th2) {
                    Activity activity2 = settingsFragment.getActivity();
                    if (activity2 != null) {
                        activity2.runOnUiThread(new ErrorNotice(21, callback, context));
                        return;
                    }
                    return;
                }
            default:
                CameraController controller = (CameraController) obj2;
                String pipelineId = (String) obj;
                UseCaseSpec mode = (UseCaseSpec) this.third;
                ViewSpec preview = (ViewSpec) this.fourth;
                ChoiceAdapter strategy = (ChoiceAdapter) this.fifth;
                List executor = (List) this.sixth;
                // Fails fast with NullPointerException if no controller was passed.
                controller.getClass();
                controller.log("Use case " + pipelineId + " RESET", null);
                // The new spec is bound before the session is stopped, flags are updated and the
                // preview is refreshed, in that order.
                controller.session.bindUseCase(pipelineId, mode, preview, strategy, executor);
                controller.stopSession();
                controller.updateFlags();
                controller.refreshPreview();
                // Capture is restarted only when the controller state equals 9; for any other
                // state the reset ends after the refresh.
                if (controller.state == 9) {
                    controller.restartCapture();
                    return;
                }
                return;
        }
    }
}
