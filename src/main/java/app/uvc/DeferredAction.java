/*
 * A Job whose action depends on kind; every kind returns SuccessResult.UNIT. Kind 0 finishes a
 * delayed stop on the record session's camera fragment, but only when the fragment still has a
 * binding and a delayed stop is pending. Any other kind refreshes the counts on a RecordsFragment.
 */
package app.uvc;

import app.crash.Logger;

import app.files.RecordsFragment;

import app.galneto.RecordSession;
import app.galneto.UsbCameraFragment;

import app.functions.Job;

import result.SuccessResult;

import java.io.File;

public final class DeferredAction implements Job {
    public final int kind;
    public final Object target;

    public DeferredAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // app.functions.Job
    public final Object execute() {
        File file;
        switch (this.kind) {
            case 0:
                RecordSession recordSession = (RecordSession) this.target;
                UsbCameraFragment usbCameraFragment = recordSession.fragment;
                if (usbCameraFragment.binding != null) {
                    if (!usbCameraFragment.delayedStopPending) {
                        file = Logger.logFile;
                    } else {
                        // The flag is cleared and the posted runnable removed before finishing, so
                        // the scheduled stop cannot run a second time.
                        usbCameraFragment.delayedStopPending = false;
                        usbCameraFragment.mainHandler.removeCallbacks(usbCameraFragment.delayedStopRunnable);
                        usbCameraFragment.finishDelayedStop();
                    }
                }
                return SuccessResult.UNIT;
            default:
                ((RecordsFragment) this.target).updateCounts();
                return SuccessResult.UNIT;
        }
    }
}
