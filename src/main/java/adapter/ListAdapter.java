/*
 * A generic RecyclerView adapter: every row is inflated from the one layout resource, and the
 * caller's Binder fills it from the item at that position. No view lookup or click handling
 * happens here, so the Binder finds its own views through holder.itemView.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows each item in a row of layoutId, filled in by the binder.
 */
public class ListAdapter<T> extends RecyclerView.Adapter<ListAdapter.Holder> {
    private final List<T> items;
    private final int layoutId;
    private final Binder<T> binder;

    public interface Binder<T> {
        void bind(Holder holder, Integer position, T item);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public ListAdapter(List<T> items, int layoutId, Binder<T> binder) {
        this.items = items;
        this.layoutId = layoutId;
        this.binder = binder;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // row's layout params are read from the XML.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // items is the list the constructor received, not a copy, so later changes to it show up
        // here and in getItemCount.
        binder.bind(holder, position, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
