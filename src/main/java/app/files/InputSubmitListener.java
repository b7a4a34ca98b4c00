/*
 * Runs the search on keyboard action Go, Search or Done, which are ids 2, 3 and 6. It stores
 * n3.f.Q of the field text as the fragment's query and refreshes the list. Any other action
 * returns false, leaving it to default handling.
 */
package app.files;

import android.view.KeyEvent;
import android.widget.TextView;

public final class InputSubmitListener implements TextView.OnEditorActionListener {
    public final RecordsFragment fragment;

    public InputSubmitListener(RecordsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != 2 && actionId != 3 && actionId != 6) {
            return false;
        }
        String query = n3.f.Q(view.getText().toString()).toString();
        fragment.query = query;
        fragment.refreshList();
        return true;
    }
}
