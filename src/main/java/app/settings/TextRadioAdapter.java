/*
 * Draws each row of the stop-delay dialog from the shared item layout. The label comes from the
 * string array, and the row whose position equals selection[0] gets the highlight color and a
 * checked radio button. A passed-in view is reused instead of inflating a new row each time.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miriza.sellerhelper.R;

public final class TextRadioAdapter extends ArrayAdapter {

    public final Context context;

    /**
     * Shared with SelectionClickListener and read on every getView, so the highlight moves after
     * notifyDataSetChanged.
     */
    public final int[] selection;

    public final int selectedColor;

    public final int normalColor;

    public TextRadioAdapter(Context context, String[] labels, int[] selection, int selectedColor, int normalColor) {
        super(context, R.layout.item_file_choice, labels);
        this.context = context;
        this.selection = selection;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_file_choice, parent, false);
        }
        boolean isSelected = position == this.selection[0];
        ((TextView) view.findViewById(R.id.tv_name)).setText((CharSequence) getItem(position));
        ((TextView) view.findViewById(R.id.tv_name)).setTextColor(isSelected ? this.selectedColor : this.normalColor);
        TextView textView = (TextView) view.findViewById(R.id.tv_meta);
        // The layout's second text line is not used for plain labels, so it is hidden on every
        // bind, including on recycled rows.
        textView.setVisibility(View.GONE);
        ((RadioButton) view.findViewById(R.id.rb_select)).setChecked(isSelected);
        return view;
    }
}
