/*
 * Shows top-up amounts as a list of buttons, one per string in data, each labeled with the amount
 * followed by 元. A button click passes the clicked view and the row position to the
 * OnItemclickListener given at construction, if there is one.
 */
package com.fensavex.ncgzzf.adapter;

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

    public TelChargeAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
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
    protected BaseViewHolder onCreateNormalViewHolder(ViewGroup viewGroup, int position) {
        View view = mInflater.inflate(R.layout.view_telcharge_item, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TelChargeListViewHodler(view);
    }

    /**
     * Only swaps the list reference; nothing here triggers a redraw.
     */
    public void setData(List<String> data) {
        this.data = data;
    }

    public interface OnItemclickListener {
        void OnItemClick(View view, int position);
    }

    OnItemclickListener onItemclickListener;

    private class TelChargeListViewHodler extends BaseViewHolder {
        Button button;

        public TelChargeListViewHodler(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.charge_button);
        }

        @Override
        public void onBindViewHolder(final int position) {
            button.setText(data.get(position) + "元");
            // The tag keeps the bare amount string without the currency suffix, for listeners that
            // read it from the view.
            button.setTag(data.get(position));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != onItemclickListener) {
                        // position is the final value captured when the row was bound.
                        onItemclickListener.OnItemClick(v, position);
                    }
                }
            });
        }
    }
}
