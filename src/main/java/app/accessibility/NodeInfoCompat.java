/*
 * Keeps the compat node together with the platform node it unwraps, and forwards adding actions
 * and setting the class name to the compat node.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/** androidx.core's AccessibilityNodeInfoCompat: info is the wrapped platform node. */
public final class NodeInfoCompat {
    public final AccessibilityNodeInfoCompat compat;
    public final AccessibilityNodeInfo info;

    public NodeInfoCompat(AccessibilityNodeInfoCompat compat) {
        this.compat = compat;
        // The node is unwrapped once in the constructor, so info keeps pointing at the platform
        // node behind compat.
        this.info = compat.unwrap();
    }

    public void addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat action) {
        compat.addAction(action);
    }

    public void setClassName(CharSequence className) {
        compat.setClassName(className);
    }
}
