package com.garneren.library.views.pull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Fills this holder's views for the row at position.
     */
    public abstract void onBindViewHolder(int position);
}
