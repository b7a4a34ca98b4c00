package R0;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * androidx.recyclerview's RecyclerView.Adapter under its shrunk name, as the tree implements it:
 * a = getItemCount, d = onCreateViewHolder (the view type is not passed on), c = onBindViewHolder.
 */
public abstract class A_2 extends RecyclerView.Adapter<a0_2> {
    public abstract int a();

    public abstract a0_2 d(ViewGroup parent);

    public abstract void c(a0_2 holder, int position);

    @Override
    public final int getItemCount() {
        return a();
    }

    @Override
    public final a0_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return d(parent);
    }

    @Override
    public final void onBindViewHolder(a0_2 holder, int position) {
        c(holder, position);
    }
}
