package app.files;

import com.miriza.sellerhelper.R;
import R0.a0_2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Holds the child views of one list row.
public final class ItemViewHolder extends a0_2 {
    public final TextView titleView;
    public final TextView detailView;
    public final TextView memoView;
    public final ImageView iconView;
    public final TextView tagView;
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
        View findViewById = view.findViewById(R.id.file_item_icon);
        this.iconView = (ImageView) findViewById;
        View findViewById2 = view.findViewById(R.id.file_item_title);
        this.titleView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.file_item_tag);
        this.tagView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.file_item_detail);
        this.detailView = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.file_item_memo_row);
        this.extraRow = (LinearLayout) findViewById5;
        View findViewById6 = view.findViewById(R.id.file_item_memo);
        this.memoView = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.file_item_more);
        this.moreButton = (TextView) findViewById7;
        View findViewById8 = view.findViewById(R.id.file_item_check);
        this.selectCheckBox = (CheckBox) findViewById8;
        this.checkBox = this.selectCheckBox;
    }
}
