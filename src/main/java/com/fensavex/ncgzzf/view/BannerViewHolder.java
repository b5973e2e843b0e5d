package com.fensavex.ncgzzf.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of one banner content row; the adapter finds the row's views through itemView.
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {

    public BannerViewHolder(View itemView) {
        super(itemView);
    }
}
