package navigation;

import com.google.android.material.navigation.NavigationBarView;

/** material's NavigationBarView.OnItemSelectedListener under the name TaggedHandler reads. */
public interface NavigationItemListener extends NavigationBarView.OnItemSelectedListener {
}
