/*
 * A Job with six roles chosen by kind, each reading target and a second value, test. Kinds 0 to 4
 * report a record-start error to a RecordSession, pass a camera-open error to the engine's frame
 * listener, deliver a message or a saved file to a CaptureCallback, or open a USB device on the
 * camera fragment, each returning SuccessResult.UNIT. Any other kind runs the logger's pattern
 * over a string and returns the first match as a RegexMatch, or null when there is no match.
 */
package app.uvc;

import android.hardware.usb.UsbDevice;

import app.camera.TaggedHandler;

import app.galneto.RecordSession;
import app.galneto.UsbCameraFragment;

import com.herohan.uvcapp.CameraException;

import app.functions.Job;

import intrinsics.Checks;

import java.io.File;
import java.util.regex.Matcher;

import text.ErrorLogger;
import app.text.RegexMatch;

import result.SuccessResult;

public final class DeferredCallback implements Job {
    public final int kind;
    public final Object target;
    public final Object test;

    public DeferredCallback(int kind, Object target, Object test) {
        this.kind = kind;
        this.target = target;
        this.test = test;
    }

    @Override // app.functions.Job
    public final Object execute() {
        switch (this.kind) {
            case 0:
                Throwable error = (Throwable) this.test;
                // Fallback reason used when the error is null or has no message.
                String reason = "record start failed";
                String message;
                if (error != null && (message = error.getMessage()) != null) {
                    reason = message;
                }
                ((RecordSession) this.target).onError(reason);
                return SuccessResult.UNIT;
            case 1:
                TaggedHandler listener = ((UvcEngine) this.target).frameListener;
                if (listener != null) {
                    listener.onUsbError(CameraException.CAMERA_OPEN_ERROR_UNKNOWN, ((Throwable) this.test).getMessage(), false);
                }
                return SuccessResult.UNIT;
            case 2:
                ((CaptureCallback) this.target).onMessage((String) this.test);
                return SuccessResult.UNIT;
            case 3:
                ((CaptureCallback) this.target).onSaved((File) this.test);
                return SuccessResult.UNIT;
            case 4:
                ((UsbCameraFragment) this.target).openUsbDevice((UsbDevice) this.test);
                return SuccessResult.UNIT;
            default:
                ErrorLogger errorLogger = (ErrorLogger) this.target;
                // Throws on a null logger before any matching is attempted.
                errorLogger.getClass();
                String input = (String) this.test;
                Checks.checkNotNullParameter(input, "input");
                Matcher matcher = errorLogger.pattern.matcher(input);
                Checks.checkNotNullExpressionValue(matcher, "matcher(...)");
                // find(0) resets the matcher and searches from the start of the input, so a match
                // anywhere in the string counts.
                if (!matcher.find(0)) {
                    return null;
                }
                RegexMatch regexMatch = new RegexMatch(matcher, input);
                return regexMatch;
        }
    }

    /** execute() under the names the connect path calls it by. */
    public final void run() {
        execute();
    }

    /**
     * Same as run: both just call execute and discard its result.
     */
    public final void proceed() {
        execute();
    }

    /**
     * Kind is fixed at 2 whatever the int argument is, so execute hands message to onMessage.
     */
    public DeferredCallback(CaptureCallback target, int ignored, String message) {
        this.kind = 2;
        this.target = target;
        this.test = message;
    }

    /**
     * Builds a kind-1 callback whose execute reports the error's message through the engine's
     * frame listener.
     */
    public DeferredCallback(UvcEngine target, UsbDevice device, Throwable error) {
        this.kind = 1;
        this.target = target;
        this.test = error;
    }
}
