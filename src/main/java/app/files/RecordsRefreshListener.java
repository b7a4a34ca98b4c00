/*
 * Hooks the records list's pull-to-refresh gesture to the fragment's cleanupExpired and clears the
 * spinner afterwards.
 */
package app.files;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh on the records list: runs the same reload as showing the tab (retention
 * clean-up, then the list), then stops the spinner.
 */
public final class RecordsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final RecordsFragment fragment;
    public final SwipeRefreshLayout swipeRefresh;

    public RecordsRefreshListener(RecordsFragment fragment, SwipeRefreshLayout swipeRefresh) {
        this.fragment = fragment;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    public final void onRefresh() {
        fragment.cleanupExpired();
        // Runs right after cleanupExpired returns. Without this call, SwipeRefreshLayout keeps
        // showing its refresh spinner.
        swipeRefresh.setRefreshing(false);
    }
}
