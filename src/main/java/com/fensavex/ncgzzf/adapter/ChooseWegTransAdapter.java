/*
 * Lists fee bills as selectable rows, each with a radio button, and reports the chosen bill to a
 * listener. checkMustPayPosition holds the one selected row. A radio click reads its position from
 * the button tag, stores it and redraws the list; the row that becomes checked then passes its
 * entity to OnPowerFeeEntityChangedListener. The type string chooses the label text shown before
 * each bill key.
 */
package com.fensavex.ncgzzf.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;

import java.util.List;

public class ChooseWegTransAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener  {
    Context context;
    List<PowerFeeEntity> data;
    private int choseIndex;
    ChooseWegTransAdapter.OnPowerFeeEntityChangedListener mPowerListener;
    /**
     * Index of the checked row. It starts at 0, so the first bill is selected before any click.
     */
    private int checkMustPayPosition = 0;
    private int buttonDrawableSize = 0;

    /*
     * 缴费类型，决定户号标签的文字；0为自来水
     * */
    private String type;


    public ChooseWegTransAdapter(Context context, List<PowerFeeEntity> data) {
        this.context = context;
        this.data = data;
        // 20 dp converted to whole pixels for the current screen, e.g. 40 px at a density of 2.0.
        this.buttonDrawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PowerFeeEntity e = data.get(position);

        // A new row is inflated on every call and convertView is not reused, so each row gets
        // fresh views and listeners.
        View view = LayoutInflater.from(context).inflate(R.layout.view_choosewegtrans_item, null);
        TextView name = (TextView) view.findViewById(R.id.chooseweg_item_name);
        TextView numberLable = (TextView) view
                .findViewById(R.id.chooseweg_item_numberlable);
        TextView amount = (TextView) view.findViewById(R.id.chooseweg_item_amount);
        TextView zhina = (TextView) view.findViewById(R.id.chooseweg_item_zhina);
        TextView billDate = (TextView) view.findViewById(R.id.chooseweg_item_billdate);

        RadioButton radio = (RadioButton) view.findViewById(R.id.radioBtn);
        context.getResources().getDrawable(R.drawable._radiobutton_style);
        radio.setOnClickListener(this);
        // The checked listener is attached before setChecked, so checking the selected row during
        // binding can itself report that row's bill to the listener.
        radio.setOnCheckedChangeListener(this);
        radio.setTag(Integer.valueOf(position));
        radio.setChecked(position == checkMustPayPosition);
        String delayFee = e.payAmount + "元";
        zhina.setText(String.format("(含%s元滞纳金)", e.delayFine));
        amount.setText(delayFee);
        billDate.setText("账期：" + e.paymentDate);

        // Types "0", "1" and "2" differ only in the label text. Any other type leaves the label
        // and name as the layout has them.
        if ("0".equals(getType())) {
            numberLable.setText("水户号：" + e.billKey);
            name.setText("姓名：" + createName(e.getCustomerName()));
        } else if ("1".equals(getType())) {
            numberLable.setText("客户编号：" + e.billKey);
            name.setText("姓名：" + createName(e.getCustomerName()));
        } else if ("2".equals(getType())) {
            numberLable.setText("用户号：" + e.billKey);
            name.setText("姓名：" + createName(e.getCustomerName()));
        }
        return view;
    }

    public List<PowerFeeEntity> getData() {
        return data;
    }

    public void setData(List<PowerFeeEntity> data) {
        this.data = data;
    }


    /**
     * Masks the first character of the name with "*" and keeps the rest, e.g. "Anna" becomes
     * "*nna". An empty name gives an empty string.
     */
    private String createName(String name) {
        String s = "";
        for (int i = 0; i < name.length(); i++) {
            if (i == 0) {
                s += "*";
            } else {
                s += name.charAt(i);
            }
        }
        return s;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.radioBtn) {
            // The tag set in getView holds the row position, which tells the click which row to
            // select.
            int position = (int) v.getTag();
            this.checkMustPayPosition = position;
            notifyDataSetChanged();
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored; only the newly checked row is reported.
        if (isChecked) {
            int position = (int) buttonView.getTag();
            if (mPowerListener != null) {
                mPowerListener.onPowerFeeEntityChanged(data.get(position));
            }
        }
    }

    public void setOnPowerFeeEntityChangedListener(@NonNull OnPowerFeeEntityChangedListener powerListener) {
        this.mPowerListener = powerListener;
    }

    public interface OnPowerFeeEntityChangedListener {
        void onPowerFeeEntityChanged(PowerFeeEntity fee);
    }
}
