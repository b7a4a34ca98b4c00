package navigation;

/**
 * material's BottomNavigationView as R8 left the navigation bar's menu callback (TaggedHandler)
 * reading it: f is the selected-item listener. The real bar (com.google.android.material) keeps
 * it private and calls handlers.SelectionHandler itself.
 */
public class BottomNavigationView {
    public NavigationItemListener f;
}
