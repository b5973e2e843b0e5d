/*
 * Shows charge amounts as buttons labelled with the amount plus "元" (yuan), using the library's
 * BaseListAdapter and its view-holder pattern. Clicks are passed with the row position to an
 * optional OnItemclickListener. The list can be replaced through setData.
 */
package com.garneren.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garneren.library.views.pull.BaseListAdapter;
import com.garneren.library.views.pull.BaseViewHolder;
import com.fensavex.ncgzzf.R;

import java.util.List;

public class TelChargeAdapter extends BaseListAdapter {
    private List<String> data;
    private LayoutInflater mInflater;
    OnItemclickListener onItemclickListener;

    public TelChargeAdapter(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
    }

    public TelChargeAdapter(Context context, List<String> data, OnItemclickListener onItemclickListener) {
        this(context);
        this.data = data;
        this.onItemclickListener = onItemclickListener;
    }

    @Override
    protected int getDataCount() {
        // A null list counts as empty, so the one-argument constructor can be used before setData.
        return data == null ? 0 : data.size();
    }

    @Override
    protected BaseViewHolder onCreateNormalViewHolder(ViewGroup viewGroup, int i) {
        // Layout params are set by hand because inflating with a null parent drops the item root's
        // own layout params.
        View root = mInflater.inflate(R.layout.view_telcharge_item, null);
        root.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TelChargeListViewHodler(root);
    }

    public void setData(List<String> data) {
        this.data = data;
    }


    private class TelChargeListViewHodler extends BaseViewHolder {
        Button button;

        public TelChargeListViewHodler(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.charge_button);
        }

        @Override
        public void onBindViewHolder(final int position) {
            button.setText(data.get(position) + "元");
            // The amount string is also stored as the button's tag, so a listener can read it from
            // the clicked view.
            button.setTag(data.get(position));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; when none is set, taps do nothing.
                    if (onItemclickListener != null)
                        onItemclickListener.OnItemClick(v, position);
                }
            });

        }
    }

    public interface OnItemclickListener {
        void OnItemClick(View v, int position);
    }
}
