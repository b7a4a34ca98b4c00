package app.touch;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

import app.accessibility.NodeInfoCompat;

/**
 * customview's ExploreByTouchHelper as its copies override it: the id list arrives as an
 * ArrayList and the node as a NodeInfoCompat. Hit-testing and actions are left to subclasses; by
 * default no virtual view is hit and no action is handled.
 */
public abstract class ExploreHelper extends ExploreByTouchHelper implements VisibleViews {
    public ExploreHelper(View host) {
        super(host);
    }

    public abstract void onPopulateNodeForVirtualView(int virtualViewId, NodeInfoCompat node);

    @Override
    protected final void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        ArrayList ids = new ArrayList();
        ((VisibleViews) this).getVisibleVirtualViews(ids);
        virtualViewIds.addAll(ids);
    }

    @Override
    protected final void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        onPopulateNodeForVirtualView(virtualViewId, new NodeInfoCompat(node));
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        return INVALID_ID;
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        return false;
    }
}
