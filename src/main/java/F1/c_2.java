/*
 * Holds one CollapsingTextHelper and forwards typeface and recalculation calls to it.
 */
package F1;

import android.graphics.Typeface;

import com.google.android.material.internal.CollapsingTextHelper;

/**
 * Material's CollapsingTextHelper under its short name, reached through its public methods: l sets
 * the collapsed typeface and tells whether it changed (setCollapsedTypeface also recalculates
 * then), j is recalculate(force).
 */
public final class c_2 {
    public final CollapsingTextHelper helper;

    public c_2(CollapsingTextHelper helper) {
        this.helper = helper;
    }

    public boolean l(Typeface typeface) {
        // The typefaces are compared by reference before the set, so passing the same Typeface
        // instance again returns false, while an equal but different instance returns true.
        boolean changed = helper.getCollapsedTypeface() != typeface;
        helper.setCollapsedTypeface(typeface);
        return changed;
    }

    public void j(boolean force) {
        helper.recalculate(force);
    }
}
