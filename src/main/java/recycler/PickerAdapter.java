/*
 * An adapter for picker lists. Rows come from one layout and are filled by a Binder that gets the
 * whole list plus the position. Binding also gives each row a long-press listener that takes the
 * row's item out of the list, tells RecyclerView it was removed and passes it to onDelete. items
 * is public and is the caller's own list, so changes made from outside need notifyDataChanged.
 */
package recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import callback.SingleCallback;

/**
 * Shows items in rows of layoutId filled in by the binder; a long press on a row deletes its item
 * and hands it to onDelete.
 */
public class PickerAdapter<T> extends RecyclerView.Adapter<PickerAdapter.Holder> {
    public final List<T> items;
    private final Context context;
    private final int layoutId;
    private final Binder<T> binder;
    private final SingleCallback<T> onDelete;

    public interface Binder<T> {
        void bind(Holder holder, List<T> items, Integer position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public PickerAdapter(Context context, List<T> items, int layoutId, Binder<T> binder, SingleCallback<T> onDelete) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.binder = binder;
        this.onDelete = onDelete;
    }

    public void attachTo(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The stored context is used rather than parent's, so rows take that context's theme.
        return new Holder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        binder.bind(holder, items, position);
        holder.itemView.setOnLongClickListener(v -> {
            // The position is read when the row is pressed, not taken from bind time, because
            // notifyItemRemoved shifts the later rows without rebinding them, which would leave a
            // captured position stale.
            int row = holder.getAdapterPosition();
            T item = items.remove(row);
            notifyItemRemoved(row);
            // onDelete runs after the removal and its notify, so it sees the list already without
            // the item.
            onDelete.invoke(item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
