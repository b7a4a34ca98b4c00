/*
 * Runs one of six small actions chosen by kind, with flag as its only input. The first two show
 * toasts chosen by flag, and the rest switch state on recorder and camera objects. Each case casts
 * target to its own type, so kind and target must come in matching pairs or run throws
 * ClassCastException. Case 2 and the last case act only when flag differs from the current value.
 */
package app.files;

import A.A_2;
import A.I_2;
import A.q0_2;

import app.camera.util.CameraUiUtils;

import O.D_2;
import O.w;

import Y.p_2;

import android.content.Context;

import r.y_2;

public final class UiRunnable implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    public UiRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RecordsFragment fragment = (RecordsFragment) target;
                // The fragment may be detached by the time this runs, and requireContext would
                // then throw IllegalStateException.
                if (fragment.isAdded()) {
                    Context ctx = fragment.requireContext();
                    int msgId = flag ? com.miriza.sellerhelper.R.string.save_to_gallery_done : com.miriza.sellerhelper.R.string.save_to_gallery_failed;
                    String msg = ctx != null ? ctx.getString(msgId) : null;
                    CameraUiUtils.showToast(ctx, msg, false);
                }
                return;
            case 1:
                String toast = flag ? "\u4e8c\u7ef4\u7801\u5df2\u4fdd\u5b58\u5230\u76f8\u518c" : "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                CameraUiUtils.showToast((Context) target, toast, false);
                return;
            case 2:
                D_2 opts = (D_2) ((I_2) target).d;
                // When the values are equal it only logs under the tag "Recorder", and H is not
                // called.
                boolean current = opts.U;
                boolean desired = flag;
                if (current != desired) {
                    opts.U = desired;
                    opts.H();
                } else {
                    m.c_2.w("Recorder", "Audio source silenced transitions to the same state " + desired);
                }
                return;
            case 3:
                w recorder = (w) target;
                R.c_2 source = recorder.b;
                source.q = flag;
                int status = source.g;
                // source.a() runs only while source.g is 2. Otherwise only q changes.
                if (status == 2) {
                    source.a();
                }
                return;
            case 4:
                y_2 camera = (y_2) target;
                // The assignment stores flag in C_3 first, so C_3 changes even when H is not 4.
                // J(false) follows only for a true flag with H equal to 4.
                if ((camera.C_3 = flag) && camera.H == 4) {
                    camera.J(false);
                }
                return;
            default:
                x.c_2 cam2 = (x.c_2) target;
                boolean active = cam2.a;
                boolean mode = flag;
                // Turning on while b is set starts one future built from c through
                // CameraUiUtils.toFuture, and clearing b keeps that from repeating. Turning off
                // hands a pending completer g an A_2 through c and then drops g, so it receives
                // the exception once.
                if (active != mode) {
                    cam2.a = mode;
                    if (mode) {
                        if (cam2.b) {
                            r.l_2 config = cam2.c;
                            q0_2 disp = new q0_2(config, 17);
                            E.l_2.f(CameraUiUtils.toFuture(disp)).a(new p_2(cam2, 17), cam2.d);
                            cam2.b = false;
                        }
                    } else {
                        A_2 disabledEx = new A_2("The camera control has became inactive.");
                        e0.i_2 completer = cam2.g;
                        if (completer != null) {
                            completer.c(disabledEx);
                            cam2.g = null;
                        }
                    }
                }
        }
    }
}
