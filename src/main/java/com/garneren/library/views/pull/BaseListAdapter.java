package com.garneren.library.views.pull;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter whose subclasses give the row count and create the row holders; each
 * holder binds its own row.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context context;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    protected abstract int getDataCount();

    protected abstract BaseViewHolder onCreateNormalViewHolder(ViewGroup viewGroup, int viewType);

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateNormalViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBindViewHolder(position);
    }
}
