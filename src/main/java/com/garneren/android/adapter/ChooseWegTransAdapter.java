/*
 * Renders one row per bill for WegTransactionsActivity, showing the account number, amount, bill
 * date, a masked customer name and a late-fee note. The type code set through setType picks the
 * label for the account number. Each row's button hands the bill at that position back to the
 * activity's creatOrder, so the context must be that activity.
 */
package com.garneren.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garneren.android.activity.WegTransactionsActivity;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;

import java.util.List;

public class ChooseWegTransAdapter extends BaseAdapter {

    List<PowerFeeEntity> data;
    Context context;
    private int choseIndex;
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ChooseWegTransAdapter(Context context, List<PowerFeeEntity> data) {
        this.context = context;
        this.data = data;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        PowerFeeEntity e = data.get(position);
        // A fresh view is inflated on each call and convertView is ignored, so nothing carries
        // over between rows.
        View view = LayoutInflater.from(context).inflate(R.layout.view_choosewegtrans_item, null);
        TextView name = (TextView) view.findViewById(R.id.chooseweg_item_name);
        TextView numberLable = (TextView) view.findViewById(R.id.chooseweg_item_numberlable);
        TextView number = (TextView) view.findViewById(R.id.chooseweg_item_number);
        TextView amount = (TextView) view.findViewById(R.id.chooseweg_item_amount);
        TextView deayAmount = (TextView) view.findViewById(R.id.chooseweg_item_delayamount);
        TextView billDate = (TextView) view.findViewById(R.id.chooseweg_item_billdate);
        Button button = (Button) view.findViewById(R.id.chooseweg_item_button);
        number.setText(e.billKey);
        amount.setText(e.payAmount);
        billDate.setText(e.paymentDate);
        // With a type other than "0", "1" or "2", the label and name keep their inflated layout
        // text.
        if ("0".equals(getType())) {
            numberLable.setText("水户号");
            name.setText(createName(e.getCustomerName()));
        } else if ("1".equals(getType())) {
            numberLable.setText("客户编号");
            name.setText(createName(e.getCustomerName()));
        } else if ("2".equals(getType())) {
            numberLable.setText("用户号");
            name.setText(createName(e.getCustomerName()));
        }

        // delayFine must parse as a number. For example, "1.50" gives the note "includes 1.50 yuan
        // (late fee)", while "0" clears it.
        if (Double.parseDouble(e.delayFine) > 0) {
            deayAmount.setText(String.format("含%s元(滞纳金)", e.delayFine));
        } else {
            deayAmount.setText("");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bill is read from data at click time, so replacing data through setData
                // after rendering changes which bill this button pays.
                PowerFeeEntity weg = data.get(position);
                ((WegTransactionsActivity) context).creatOrder(weg);
            }
        });
        return view;
    }

    public List<PowerFeeEntity> getData() {
        return data;
    }

    public void setData(List<PowerFeeEntity> data) {
        this.data = data;
    }

    //用*遮住姓名的第一个字
    private String createName(String name) {
        String s = "";
        for (int i = 0; i < name.length(); i++) {
            if (i == 0) s = s + "*";
            else {
                s = s + name.charAt(i);
            }
        }
        return s;
    }
}
