/*
 * Switches the built-in camera screen between its recording and idle looks; mode 0 is the start
 * state and any other mode is the stop state. Both paths change the record dot, the elapsed-time
 * view and the record button together, then call setRecordingStyle and playBeep with the same true
 * or false, so visuals and sound agree. If one of these view fields is still null, the first null
 * one ends the task with an uninitialized-property exception naming it, after any earlier views
 * have already been changed.
 */
package app.galneto;

import android.view.View;
import android.widget.TextView;

import com.miriza.sellerhelper.R;
import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RecordUiUpdater implements Runnable {
    public final int mode;
    public final BuiltInCameraActivity activity;

    public RecordUiUpdater(BuiltInCameraActivity builtInCameraActivity, int i) {
        this.mode = i;
        this.activity = builtInCameraActivity;
    }

    @Override
    public final void run() {
        BuiltInCameraActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                int i = BuiltInCameraActivity.initMarker;
                // The start time is taken here, at the moment the UI switches, rather than when
                // the session object was created.
                activity.recordStartTime = System.currentTimeMillis();
                View view = activity.recordDot;
                if (view != null) {
                    // 0 is View.VISIBLE.
                    view.setVisibility(0);
                    View timeView = activity.recordTime;
                    if (timeView != null) {
                        timeView.setVisibility(0);
                        TextView textView = activity.btnRecord;
                        if (textView != null) {
                            textView.setText(activity.getString(R.string.btn_stop_recording));
                            activity.setRecordingStyle(true);
                            // hideHintTask is queued on the main handler; the stop path removes it
                            // if it has not run yet.
                            activity.mainHandler.post(activity.hideHintTask);
                            activity.playBeep(true);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("btnRecord");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("recordTime");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("recordDot");
                throw null;
            default:
                // Clearing recordingSession lets the next record click start a new session instead
                // of closing this one.
                activity.recordingSession = null;
                activity.mainHandler.removeCallbacks(activity.hideHintTask);
                View dotView = activity.recordDot;
                if (dotView != null) {
                    // 8 is View.GONE, so the hidden views also give up their layout space.
                    dotView.setVisibility(8);
                    View recordTimeView = activity.recordTime;
                    if (recordTimeView != null) {
                        recordTimeView.setVisibility(8);
                        TextView recordButton = activity.btnRecord;
                        if (recordButton != null) {
                            recordButton.setText(activity.getString(R.string.btn_start_recording));
                            activity.setRecordingStyle(false);
                            activity.playBeep(false);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("btnRecord");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("recordTime");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("recordDot");
                throw null;
        }
    }
}
