package app.files;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Holds the child views of one list row.
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView detailView;
    public final TextView memoView;
    public final ImageView iconView;
    public final TextView statusView;
    public final LinearLayout extraRow;
    public final TextView moreButton;
    public final CheckBox selectCheckBox;
    /** selectCheckBox under the name the row click handler uses. */
    public final CheckBox checkBox;

    /**
     * Each id must name a view of the cast type in the inflated row layout. A view of another type
     * throws ClassCastException here. An id the layout lacks leaves that field null.
     */
    public ItemViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(2131296630);
        this.iconView = (ImageView) findViewById;
        View findViewById2 = view.findViewById(2131296633);
        this.titleView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(2131296634);
        this.statusView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(2131296635);
        this.detailView = (TextView) findViewById4;
        View findViewById5 = view.findViewById(2131296636);
        this.extraRow = (LinearLayout) findViewById5;
        View findViewById6 = view.findViewById(2131296631);
        this.memoView = (TextView) findViewById6;
        View findViewById7 = view.findViewById(2131296632);
        this.moreButton = (TextView) findViewById7;
        View findViewById8 = view.findViewById(2131296629);
        this.selectCheckBox = (CheckBox) findViewById8;
        this.checkBox = this.selectCheckBox;
    }
}
