package app.touch;

import java.util.ArrayList;

/**
 * ExploreHelper's copies list their virtual views into an ArrayList; this is that method alone, so
 * ExploreHelper can call it without clashing with ExploreByTouchHelper's List overload.
 */
public interface VisibleViews {
    void getVisibleVirtualViews(ArrayList virtualViewIds);
}
