/*
 * Wraps one inflated item layout for RecyclerView and stores itself as the root view's tag, so
 * from() can get it back from a reused view. It caches each child view it looks up by id, so later
 * lookups skip findViewById. The setters return the holder, so several calls can be chained.
 */
package com.valnoria.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private SparseArray<View> views;

    public CommonViewHolder(Context context, View itemView) {
        super(itemView);
        views = new SparseArray<>();
        this.rootView = itemView;
        // from() reads this tag back for a non-null convertView. A view whose tag is any other
        // object would fail the cast there.
        this.rootView.setTag(this);
    }

    public static CommonViewHolder from(Context context, View convertView, ViewGroup parent, int layoutId) {
        CommonViewHolder holder;
        // A null convertView forces a fresh inflate with attachToRoot false, which leaves adding
        // the view to parent to RecyclerView.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new CommonViewHolder(context, convertView);
        } else {
            holder = (CommonViewHolder) convertView.getTag();
        }
        return holder;
    }

    // Looks up a child view once and caches it by id
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            // A missing id stores null, and get() then returns null again, so that id is searched
            // anew on every call.
            views.put(viewId, view);
        }
        // The cast is unchecked. Asking for the wrong view type fails with ClassCastException
        // where the result is assigned, as in setText.
        return (T) view;
    }

    public CommonViewHolder setText(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        // Returning this lets calls chain, e.g. holder.setText(a, "x").setImageResource(b, r).
        return this;
    }

    public CommonViewHolder setImageResource(int viewId, int resId) {
        ImageView iv = getView(viewId);
        iv.setImageResource(resId);
        return this;
    }

}
