/*
 * Exposes the click action as one shared constant; the private constructor prevents instances.
 */
package app.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

/** androidx.core's AccessibilityActionCompat constants. */
public final class ActionCompat {
    public static final AccessibilityActionCompat CLICK = AccessibilityActionCompat.ACTION_CLICK;

    private ActionCompat() {}
}
