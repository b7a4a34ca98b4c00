/*
 * Draws rows for the single-choice dialogs whose options are LogField pairs, showing first as the
 * title and second as a secondary line. The radio of the row whose position equals selection[0] is
 * checked. That one-element array is shared with the SelectionClickListener, which updates it
 * before calling notifyDataSetChanged. Views passed in for reuse are rebound rather than inflated
 * again.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.common.LogField;
import com.miriza.sellerhelper.R;

public final class TitledRadioAdapter extends ArrayAdapter {

    /**
     * Stored from the constructor; each case of getView binds the row the same way.
     */
    public final int mode;

    public final Context context;

    /**
     * One-element array holding the checked row position.
     */
    public final int[] selection;

    public TitledRadioAdapter(Context context, LogField[] options, int[] selection, int mode) {
        super(context, R.layout.item_file_choice, options);
        this.mode = mode;
        this.context = context;
        this.selection = selection;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int position, View view, ViewGroup parent) {
        switch (this.mode) {
            case 0: {
                // A null view means no row is available to recycle, so the shared item layout is
                // inflated.
                if (view == null) {
                    view = LayoutInflater.from(this.context).inflate(R.layout.item_file_choice, parent, false);
                }
                Object item = getItem(position);
                LogField logField = (LogField) item;
                // Both parts of the pair are cast to String, so options must carry strings in
                // first and second.
                String title = (String) logField.first;
                String meta = (String) logField.second;
                ((TextView) view.findViewById(R.id.tv_name)).setText(title);
                TextView metaView = (TextView) view.findViewById(R.id.tv_meta);
                metaView.setText(meta);
                // 8 is GONE and 0 is VISIBLE: an empty second line takes no space, and recycled
                // rows get their visibility reset each time.
                metaView.setVisibility(meta.length() == 0 ? 8 : 0);
                ((RadioButton) view.findViewById(R.id.rb_select)).setChecked(position == this.selection[0]);
                break;
            }
            case 1: {
                if (view == null) {
                    view = LayoutInflater.from(this.context).inflate(R.layout.item_file_choice, parent, false);
                }
                Object item = getItem(position);
                LogField logField = (LogField) item;
                String title = (String) logField.first;
                String meta = (String) logField.second;
                ((TextView) view.findViewById(R.id.tv_name)).setText(title);
                TextView metaView = (TextView) view.findViewById(R.id.tv_meta);
                metaView.setText(meta);
                metaView.setVisibility(meta.length() == 0 ? 8 : 0);
                ((RadioButton) view.findViewById(R.id.rb_select)).setChecked(position == this.selection[0]);
                break;
            }
            default: {
                if (view == null) {
                    view = LayoutInflater.from(this.context).inflate(R.layout.item_file_choice, parent, false);
                }
                Object item = getItem(position);
                LogField logField = (LogField) item;
                String title = (String) logField.first;
                String meta = (String) logField.second;
                ((TextView) view.findViewById(R.id.tv_name)).setText(title);
                TextView metaView = (TextView) view.findViewById(R.id.tv_meta);
                metaView.setText(meta);
                metaView.setVisibility(meta.length() == 0 ? 8 : 0);
                ((RadioButton) view.findViewById(R.id.rb_select)).setChecked(position == this.selection[0]);
                break;
            }
        }
        return view;
    }
}
