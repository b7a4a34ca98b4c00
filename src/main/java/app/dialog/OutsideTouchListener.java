/*
 * Hands touches that land outside a dialog's content view back to the dialog as outside touches.
 * The inset rect's left and top shift the content bounds. Touches inside pass through unconsumed,
 * while all others are copied, rewritten and given to Dialog.onTouchEvent.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class OutsideTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect outRect) {
        this.dialog = dialog;
        this.left = outRect.left;
        this.top = outRect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        View findViewById = view.findViewById(android.R.id.content);
        int left = this.left + findViewById.getLeft();
        // Despite their names, width and height hold the right and bottom edges, not sizes.
        int width = findViewById.getWidth() + left;
        int top = this.top + findViewById.getTop();
        int height = findViewById.getHeight() + top;
        RectF rectF = new RectF(left, top, width, height);
        float x = event.getX();
        float y = event.getY();
        if (rectF.contains(x, y)) {
            return false;
        }
        MotionEvent obtain = MotionEvent.obtain(event);
        if (event.getAction() == 1) {
            // 1 is ACTION_UP, and it is rewritten to 4, ACTION_OUTSIDE.
            obtain.setAction(4);
        }
        if (Build.VERSION.SDK_INT < 28) {
            obtain.setAction(0);
            int i = this.touchSlop;
            // Before API 28 the event becomes ACTION_DOWN at a point beyond the window by more
            // than the slop. For example, a slop of 8 gives (-9, -9).
            obtain.setLocation(-(i + 1), -(i + 1));
        }
        view.performClick();
        return this.dialog.onTouchEvent(obtain);
    }
}
