/*
 * Base RecyclerView adapter that keeps a list of items, inflates every row from one layout id and
 * leaves filling each row to a subclass's bindItem. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which forward to createHolder and bindHolder. bindHolder fills the row and,
 * when a click listener is set, attaches click and long-click handlers. Each mutator changes the
 * list, sends the matching RecyclerView notification, then calls the optional DataChangeListener.
 */
package com.valnoria.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ListRecyclerAdapter<T> extends RecyclerView.Adapter {

    private Context context;
    private int layoutResId;
    private List<T> items;
    private ItemClickListener itemClickListener;
    private DataChangeListener dataChangeListener;

    public ListRecyclerAdapter(Context context, int layoutResId) {
        this.context = context;
        this.items = new ArrayList<>();
        this.layoutResId = layoutResId;
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        // Passing null as convertView means every call inflates a new view; reuse of holders is
        // left to RecyclerView.
        return CommonViewHolder.from(context, null, parent, layoutResId);
    }

    public void bindHolder(final CommonViewHolder holder, int position) {
        bindItem(holder, items.get(position));
        // Handlers are attached at bind time, so a listener set after rows are bound only reaches
        // those rows when they are bound again.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens rather than captured from the
                    // bind-time position, so rows shifted by later inserts or removals report
                    // their current index. RecyclerView returns NO_POSITION (-1) for a holder
                    // whose position is not known.
                    int pos = holder.getAdapterPosition();
                    itemClickListener.onItemClick(view, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = holder.getAdapterPosition();
                    itemClickListener.onItemLongClick(view, pos);
                    // The long press is consumed, so releasing the touch does not also deliver
                    // onItemClick.
                    return true;
                }
            });
        }
    }

    public abstract void bindItem(CommonViewHolder holder, T item);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns CommonViewHolder.
        bindHolder((CommonViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDataChangeListener(DataChangeListener listener) {
        this.dataChangeListener = listener;
    }

    public void setItems(List<T> items) {
        // The caller's list is kept, not copied, so later addItem, removeItem and clear change
        // that same list. A null list makes getItemCount throw NullPointerException.
        this.items = items;
        notifyDataSetChanged();
        notifyDataChanged();
    }

    public void clear() {
        // After setItems this empties the caller's list, and an unmodifiable list throws
        // UnsupportedOperationException.
        items.clear();
        notifyDataSetChanged();
        notifyDataChanged();
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public void addItem(int position, T item) {
        // position may range from 0 to size, e.g. with 3 items addItem(3, x) appends. Other values
        // throw IndexOutOfBoundsException before any notification is sent.
        items.add(position, item);
        notifyItemInserted(position);
        notifyDataChanged();
    }

    public void removeItem(int position) {
        // This removes by index, not by value.
        items.remove(position);
        notifyItemRemoved(position);
        notifyDataChanged();
    }

    public void updateItem(int pos, T item) {
        items.set(pos, item);
        // Only this row is rebound, through bindHolder and bindItem.
        notifyItemChanged(pos);
        notifyDataChanged();
    }

    private void notifyDataChanged() {
        if (dataChangeListener != null) {
            dataChangeListener.onDataChanged();
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public interface DataChangeListener {
        void onDataChanged();
    }

}
