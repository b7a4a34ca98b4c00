package app.files;

import com.miriza.sellerhelper.R;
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
    public final TextView tagView;
    public final LinearLayout extraRow;
    public final TextView moreButton;
    public final CheckBox selectCheckBox;
    /** selectCheckBox under the name the row click handler uses. */
    public final CheckBox checkBox;

    /**
     * Each id must name a view of its field's type in the inflated row layout. A view of another type
     * throws ClassCastException here. An id the layout lacks leaves that field null.
     */
    public ItemViewHolder(View view) {
        super(view);
        this.iconView = view.findViewById(R.id.file_item_icon);
        this.titleView = view.findViewById(R.id.file_item_title);
        this.tagView = view.findViewById(R.id.file_item_tag);
        this.detailView = view.findViewById(R.id.file_item_detail);
        this.extraRow = view.findViewById(R.id.file_item_memo_row);
        this.memoView = view.findViewById(R.id.file_item_memo);
        this.moreButton = view.findViewById(R.id.file_item_more);
        this.selectCheckBox = view.findViewById(R.id.file_item_check);
        this.checkBox = this.selectCheckBox;
    }
}
