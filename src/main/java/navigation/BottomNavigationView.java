/*
 * A plain holder with one public field; f stays null until some code assigns it, and later readers
 * see whatever listener was last set.
 */
package navigation;

/**
 * material's BottomNavigationView as the navigation bar's menu callback (TaggedHandler) sees it,
 * f being the selected-item listener. The real bar (com.google.android.material) keeps
 * it private and calls handlers.SelectionHandler itself.
 */
public class BottomNavigationView {
    public NavigationItemListener f;
}
