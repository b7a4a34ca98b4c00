/*
 * Keeps its dialog values in a b_2 params object that is created with the builder's context. The
 * short setters write into that object, and the overridden create copies it onto the inherited
 * builder state just before building, so the dialog h shows carries those values. The
 * single-choice setter is the exception: it goes straight to the inherited builder and bypasses c.
 */
package e;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

/**
 * androidx.appcompat's AlertDialog.Builder under its short name. Callers set values on the
 * params object c (an e.b_2) or call the short-named setters; h() applies the params and shows.
 */
public final class f extends AlertDialog.Builder {
    /** The builder's AlertParams (P), read as (e.b_2) builder.c. */
    public final Object c;

    public f(Context context) {
        super(context);
        // getContext() is only usable after super has run, and it gives the builder's own context,
        // against which the params later resolve text ids.
        this.c = new b_2(getContext());
    }

    /** setNegativeButton(textId, null) */
    public final f b(int textId) {
        ((b_2) c).i = getContext().getText(textId);
        ((b_2) c).j = null;
        return this;
    }

    /** setNegativeButton(text, listener) */
    public final f c(CharSequence text, DialogInterface.OnClickListener listener) {
        ((b_2) c).i = text;
        ((b_2) c).j = listener;
        return this;
    }

    /** setPositiveButton(text, listener) */
    public final f e(CharSequence text, DialogInterface.OnClickListener listener) {
        ((b_2) c).g = text;
        ((b_2) c).h = listener;
        return this;
    }

    /** setSingleChoiceItems(adapter, checkedItem, listener) */
    public final f f(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    /** setTitle(titleId) */
    public final f g(int titleId) {
        ((b_2) c).d = getContext().getText(titleId);
        return this;
    }

    /** show() */
    public final AlertDialog h() {
        return show();
    }

    /**
     * show() calls create(), so applying the params here covers both paths. Because c is applied
     * last, its values replace any title, message or buttons set through the inherited setters.
     */
    @Override
    public AlertDialog create() {
        ((b_2) c).applyTo(this);
        return super.create();
    }
}
