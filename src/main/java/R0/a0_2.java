package R0;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** androidx.recyclerview's RecyclerView.ViewHolder under its shrunk name: a is itemView. */
public abstract class a0_2 extends RecyclerView.ViewHolder {
    public final View a;

    public a0_2(View itemView) {
        super(itemView);
        this.a = itemView;
    }
}
