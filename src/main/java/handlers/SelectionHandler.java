/*
 * Connects MainActivity's permission result and bottom-bar selection to its fragment switching.
 * Every tab branch goes through showFragment. Most branches leave gallery edit mode first, and two
 * refresh the home status afterwards, so the order of steps inside each branch matters.
 */
package handlers;

import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationBarView;
import com.miriza.sellerhelper.MainActivity;
import com.miriza.sellerhelper.R;

import app.status.StatusFragment;

/**
 * MainActivity's two callbacks: the result of the permission request (the tabs are set up whatever
 * was granted) and the bottom bar's item selection, which shows that item's tab. Returns true for
 * the five tabs so the bar marks the item selected, false for any other id.
 */
public final class SelectionHandler implements ActivityResultCallback<Object>, NavigationBarView.OnItemSelectedListener {
    public final MainActivity activity;

    public SelectionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object grants) {
        activity.setupFragments();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        MainActivity mainActivity = this.activity;
        int menuID = menuItem.getItemId();
        // Gallery edit mode is left before switching to the camera, query or settings tab, but
        // not when the files tab is shown.
        if (menuID == R.id.nav_status) {
            // setEditMode is called only while edit mode is on, so an already-normal gallery is
            // not reset again.
            if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);
            mainActivity.showFragment(mainActivity.homeFragment);
            // updateStatus runs after showFragment, so the refresh reaches a fragment that is
            // already the visible tab.
            mainActivity.homeFragment.updateStatus();
        } else if (menuID == R.id.navigation_camera) {
            if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);
            // The camera tab shows the camera only while it is open and not being closed, the
            // status page otherwise.
            boolean cameraShown = mainActivity.cameraFragment.cameraOpened && !mainActivity.cameraFragment.closeRequested;
            // Example: cameraOpened true with closeRequested true shows homeFragment, and so does
            // cameraOpened false; only cameraOpened true with closeRequested false shows the
            // camera.
            Fragment nextFragment = cameraShown ? mainActivity.cameraFragment : mainActivity.homeFragment;
            StatusFragment homeFragment = mainActivity.homeFragment;
            mainActivity.showFragment(nextFragment);
            // The home status is refreshed after the switch, whichever of the two was shown.
            homeFragment.updateStatus();
        } else if (menuID == R.id.navigation_files) {
            mainActivity.showFragment(mainActivity.galleryFragment);
            // Expired entries are cleaned only once the gallery fragment is attached.
            if (mainActivity.galleryFragment.isAdded()) mainActivity.galleryFragment.cleanupExpired();
        } else if (menuID == R.id.navigation_query) {
            if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);
            // The query tab is shown with no refresh of its own.
            mainActivity.showFragment(mainActivity.wifiQueryFragment);
        } else if (menuID == R.id.navigation_settings) {
            if (mainActivity.galleryFragment.editMode) mainActivity.galleryFragment.setEditMode(false);
            mainActivity.showFragment(mainActivity.settingsFragment);
        } else {
            // An unknown id changes nothing: no fragment is shown and edit mode is left untouched.
            return false;
        }
        return true;
    }
}
