/*
 * Lists companies with a radio button each for a single-choice picker, with the first company
 * selected at the start. Tapping any row moves the check mark to it and records it as the
 * selection. It then ends the hosting activity with RESULT_OK and the chosen CompanyEntity in the
 * "CompanyEntity" extra, so the context must be an Activity.
 */
package com.garneren.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garneren.android.model.CompanyEntity;
import com.fensavex.ncgzzf.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCompanyAdapter extends BaseAdapter {
  private Context context;
  private List<CompanyEntity> data;
  /**
   * Maps each position to its checked state; the constructor and setRadioCheckd both leave exactly
   * one entry true.
   */
  private Map<Integer, Boolean> status;
  private CompanyEntity selectCompany;

  public ChooseCompanyAdapter(Context context, List<CompanyEntity> data) {
    this.data = data;
    this.context = context;
    status = new HashMap<>();

    for (int i = 0; i < data.size(); i++) {
      if (i == 0) {
        status.put(i, true);
      } else {
        status.put(i, false);
      }
    }
    // data must hold at least one item, since index 0 is selected up front.
    selectCompany = data.get(0);
  }

  @Override
  public int getCount() {
    return data.size();
  }

  @Override
  public Object getItem(int i) {
    return data.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(final int i, View view, ViewGroup viewGroup) {
      final CompanyEntity companyEntity=data.get(i);
      // Rows are recycled, so the click listener and check state are set again on every call
      // below.
      if(view==null)
      view=LayoutInflater.from(context).inflate(R.layout.view_companylist_item,null);
      TextView tv = (TextView) view.findViewById(R.id.choosecompany_item_companyname);
      RadioButton btn = (RadioButton) view.findViewById(R.id.choosecompany_item_radio);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setRadioCheckd(i);
        selectCompany=companyEntity;
        Intent data =new Intent();
        data.putExtra("CompanyEntity", getSelectCompany());
        ((Activity)context).setResult(Activity.RESULT_OK,data);
        ((Activity)context).finish();
      }
    });
      btn.setChecked(status.get(i));
      tv.setText(companyEntity.getCompanyName());
    return  view;
  }

  public CompanyEntity getSelectCompany() {
    return selectCompany;
  }

  /**
   * Clears every entry before checking the tapped one; notifyDataSetChanged then redraws the radio
   * buttons.
   */
  private void setRadioCheckd(int position) {
    for (Integer i : status.keySet()) {
      status.put(i, false);
    }
    status.put(position, true);
    notifyDataSetChanged();
  }


}
