/*
 * Shows a list of strings as rows with a radio button, checking only the row whose position equals
 * selection[0]. Each call to getView reuses the recycled row if there is one, sets the row's text,
 * hides the dot view and sets the radio state. A caller can move the check by changing
 * selection[0] and refreshing the adapter.
 */
package app.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import intrinsics.Checks;

import com.miriza.sellerhelper.R;

import java.util.List;

public final class ChoiceAdapter extends ArrayAdapter<String> {
    public final Context context;
    public final List<String> items;
    /**
     * One-element holder read at each bind. Only index 0 is used, and a value that matches no
     * position, such as -1, leaves every radio unchecked.
     */
    public final int[] selection;

    public ChoiceAdapter(Context context, List<String> items, int[] selection) {
        super(context, R.layout.galneto_item_sheet_choice, items);
        this.context = context;
        this.items = items;
        this.selection = selection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Checks.checkNotNullParameter(parent, "parent");
        if (convertView == null) {
            // A row is inflated only when no recycled view is given. It is not attached to parent
            // because the list adds it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.galneto_item_sheet_choice, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.tv_choice_text);
        textView.setText(items.get(position));
        TextView dot = convertView.findViewById(R.id.tv_choice_dot);
        // The dot is hidden on every bind, so a recycled row never keeps a visible dot.
        dot.setVisibility(View.GONE);
        RadioButton radio = convertView.findViewById(R.id.rb_choice);
        radio.setChecked(position == selection[0]);
        return convertView;
    }
}
