/*
 * Callbacks the navigation menu invokes. Selection returns whether the item was handled, and
 * reselection receives only the menu.
 */
package menu;

import android.view.MenuItem;

/**
 * appcompat's MenuBuilder.Callback as material's navigation bar sets it on its menu:
 * onMenuItemSelected (onNavigationItemSelected) and onMenuModeChange (onItemReselected).
 */
public interface NavigationCallbacks {
    boolean onNavigationItemSelected(NavigationMenu menu, MenuItem item);

    void onItemReselected(NavigationMenu menu);
}
