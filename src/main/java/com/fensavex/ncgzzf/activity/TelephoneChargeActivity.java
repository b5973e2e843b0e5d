/*
 * Runs a mobile top-up screen. The number is typed in or picked from contacts, and an 11-digit
 * valid number triggers queryAmount, which posts GetPayList and fills the amount grid, the payable
 * limit and a region/carrier label. Tapping an amount goes through the adapter callback to
 * selectView, which highlights the button, checks the number and the limit, and then opens
 * NBCardPayActivity. When that screen returns OK with a pwd extra, createOrder posts PayPhoneFee.
 * The fields amount, contact, limit and selectButton carry state between these callbacks, and
 * every network reply is handled on the UI thread through runOnUiThread.
 */
package com.fensavex.ncgzzf.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.core.PermissionRequestAdapter;
import com.garneren.library.http.listener.JsonRequestListener;
import com.garneren.library.listener.AbsTextWatcher;
import com.garneren.library.utils.PatternUtil;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.adapter.TelChargeAdapter;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.entity.PhoneLimitationNOrder;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;
import com.fensavex.ncgzzf.view.MySearchEditTextView;

import java.util.ArrayList;
import java.util.List;

/*
 * 交话费页面
 * */
public class TelephoneChargeActivity extends BaseActivity {
    private ProgressDialog dialog = null;
    private MySearchEditTextView etPhone;
    private ImageView imContacts;
    private TextView gsdText;

    /**
     * Tag string of the most recently tapped amount button, which the payment result callback
     * later passes to createOrder.
     */
    private String amount;
    /**
     * Trimmed number taken when the amount was tapped, so later edits to the field do not change
     * the number that gets charged.
     */
    String contact;
    /**
     * Button currently drawn as selected; it is restyled back to unselected on the next selection
     * and in onResume.
     */
    private Button selectButton;
    /**
     * Starts as six fixed values from initData and is replaced by the server's moneyList;
     * selectView does nothing when it is empty.
     */
    List<String> amounts;
    String title;
    RecyclerView recyclerView;
    private TelChargeAdapter adapter;
    /**
     * Kept as a string and parsed with Double.valueOf when compared against the chosen amount.
     */
    private String limit;
    private Dialog mLimitDialog;
    boolean canNext = false;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_telephone_charge);
        initToolbar("交话费", -1, MODE_BACK);
        initDialog();
        title = "充值话费";
        etPhone = (MySearchEditTextView) findViewById(R.id.telephonecharge_phone);
        imContacts = (ImageView) findViewById(R.id.telephonecharge_contacts);
        gsdText = (TextView) findViewById(R.id.telephonecharge_gsd);

        imContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Permission is requested on each tap, and the contact picker opens only when the
                // first grant result is PERMISSION_GRANTED.
                requestPermissions(new PermissionRequestAdapter() {
                    @Override
                    public void onResult(@NonNull String[] permission, int[] granteds) {
                        if (!(granteds.length > 0 && granteds[0] == PermissionChecker.PERMISSION_GRANTED))
                            Toast.makeText(getApplicationContext(), "读取通讯录权限获取失败", Toast.LENGTH_SHORT).show();
                        else {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            requestActivityResult(intent, new ActivityRequestAdapter() {
                                @Override
                                public void onResultOk(Intent data) {
                                    if (data != null) {
                                        String phoneNumber = null;
                                        // Any exception from readContact is ignored, so
                                        // phoneNumber stays null in that case.
                                        try {
                                            phoneNumber = readContact(data);
                                        } catch (Exception e) {
                                        }
                                        // Setting the text fires the watcher below, so a picked
                                        // 11-digit number starts the quota query at once.
                                        etPhone.setText(phoneNumber);

                                    }
                                }
                            });
                        }
                    }
                }, Manifest.permission.READ_CONTACTS);
            }
        });
        etPhone.setKey("phone");
        etPhone.addTextChangedListener(new AbsTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Moves the caret to the end after every change, including programmatic setText
                // calls.
                CharSequence text = etPhone.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
                // Clears the carrier label on every edit so information from the previous number
                // is not shown.
                gsdText.setText("");
                // Only exactly 11 characters starts validation. For example, typing the 11th digit
                // queries, while 10 or 12 characters do nothing.
                if (s.length() == 11) {
                    if (!PatternUtil.isMobile(s.toString())) {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    } else {
                        // Hides the keyboard before the loading dialog and the query start.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        try {
                            queryAmount(s.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }

        });
        recyclerView = (RecyclerView) findViewById(R.id.telcharge_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // Uses the adapter field, which must already be assigned for the grid to show any amounts.
        recyclerView.setAdapter(adapter);
        // Prefills the field from getFirst(); if that value has 11 characters, the watcher queries
        // immediately.
        etPhone.setText(etPhone.getFirst());
    }

    /**
     * A single over-limit dialog is built once and reused; its button has no listener, so pressing
     * it only dismisses the dialog.
     */
    private void initDialog() {
        mLimitDialog = new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(getString(R.string.above_limition_pay))
                .setNegativeButton("确定", null)
                .create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the previously selected button to the unselected style, for example after
        // coming back from the payment screen.
        if (selectButton != null) {
            selectButton.setBackgroundResource(R.drawable.rounded_corners_white);
            selectButton.setTextColor(Color.parseColor("#FFEB5544"));
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Default choices shown before any query reply; the queryAmount success handler swaps them
        // for the server list.
        amounts = new ArrayList<String>();
        amounts.add("10");
        amounts.add("20");
        amounts.add("50");
        amounts.add("100");
        amounts.add("200");
        amounts.add("500");
        adapter = new TelChargeAdapter(this, amounts, new TelChargeAdapter.OnItemclickListener() {
            @Override
            public void OnItemClick(View view, int i) {
                // The adapter passes the clicked item view, and the cast assumes every item view
                // is a Button.
                selectView((Button) view);
            }
        });
    }

    /**
     * Highlights the tapped amount first, then returns early with a toast if the number is empty
     * or not a valid mobile number, and otherwise checks it against the limit before opening the
     * payment screen.
     */
    private void selectView(Button view) {
        if (selectButton != null) {
            selectButton.setBackgroundResource(R.drawable.rounded_corners_white);
            selectButton.setTextColor(Color.parseColor("#FFEB5544"));
        }
        if (amounts == null || amounts.size() <= 0) return;
        // The amount comes from the button's tag rather than its text, so the adapter must tag
        // each button with its amount string.
        amount = view.getTag().toString();
        view.setBackgroundResource(R.drawable.rounded_corners);
        view.setTextColor(Color.WHITE);
        selectButton = view;
        contact = etPhone.getText().toString().trim();
        if ("".equals(contact)) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PatternUtil.isMobile(contact)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both strings are parsed as doubles. With limit "100", choosing "200" shows the
        // over-limit dialog and never opens the payment screen. limit only holds the value from
        // the last successful GetPayList reply; before one has arrived no amount can be paid.
        if (limit == null) {
            return;
        }
        if (Double.valueOf(limit) < Double.valueOf(amount)) {
            mLimitDialog.show();
            return;
        }
        try {
            Intent i = new Intent();
            i.setClass(this, NBCardPayActivity.class);
            // The payment screen receives the amount, the number and the limit as string extras.
            i.putExtra("amount", amount);
            i.putExtra("number", contact);
            i.putExtra("limit", limit);
            requestActivityResult(i, new OnActivityRequestListener() {
                @Override
                public void onResultOk(Intent data) {
                    // The payment screen returns a pwd extra, which createOrder sends together
                    // with the amount and contact fields as they are when the result arrives.
                    String pwd = data.getStringExtra("pwd");
                    createOrder(amount, contact, pwd);
                }

                @Override
                public void onResultCancel() {
                    Toast.makeText(TelephoneChargeActivity.this, "用户取消", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResultCancel(Intent data) {

                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Reads the picked contact's _ID and HAS_PHONE_NUMBER, then looks up Phone rows by CONTACT_ID
     * and returns the first number with spaces and hyphens removed. For example, "123 4567-8901"
     * becomes "12345678901". It returns "" when the contact has no row or no number.
     */
    private String readContact(Intent data) throws Exception {
        Uri contactData = data.getData();
        Cursor cur = this.getContentResolver().query(contactData, null, null,
                null, null);

        if (cur != null && cur.moveToFirst()) {
            cur.getString(cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            int hasPhone = cur
                    .getInt(cur
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));

            String id = cur.getString(cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

            if (hasPhone > 0) {
                // The contact id is bound as a selection argument instead of being pasted into the
                // selection string.
                Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                // When a contact has several numbers, only the first row is used.
                if (phones.moveToFirst()) {
                    String phoneNum = phones
                            .getString(phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNum = phoneNum.replace(" ", "").replace("-", "");
                    phones.close();
                    cur.close();
                    return phoneNum;
                }
                phones.close();
            }
        }
        // Closes the contact cursor on every path that did not return a number.
        if (cur != null) {
            cur.close();
        }
        return "";

    }

    /**
     * Posts the top-up order with a 10-second timeout and keeps the loading dialog up until either
     * callback runs. On success the field is cleared and the number is handed to saveData;
     * otherwise the server's msg is shown in a dialog.
     */
    private void createOrder(String orderAmount, String phoneNumber, String password) {
        showLoading("加载提示", "正在加载，请稍等...");
        Request request = new Request("https://service.example/api/app/finance/PayPhoneFee");
        request.setOutTime(10000);
        request.setEntity(RequestBodyBuilder.makePayPHoneFeeParam(getUserEntity(), phoneNumber, orderAmount, password));
        request.setIRequestListener(new JsonRequestListener() {

            @Override
            public void onSuccess(final Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is cast to a fastjson JSONObject; any exception while reading
                        // it is caught, so dismissLoading below still runs.
                        JSONObject json = (JSONObject) result;
                        try {
                            // Success is the string "0" in the code field; any other value shows
                            // the msg dialog.
                            if (json.getString("code").equals("0")) {
                                etPhone.setText("");
                                etPhone.saveData(phoneNumber);
                                Toast.makeText(getApplicationContext(), "充值成功！", Toast.LENGTH_LONG).show();
                            } else {
                                new AlertDialog.Builder(TelephoneChargeActivity.this)
                                        .setTitle("提示")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .setMessage(json.getString("msg"))
                                        .show();
                            }

                        } catch (Exception e) {
                        }
                        dismissLoading();
                    }
                });


            }

            @Override
            public void onFilure(final Exception result) {
                // Transport failures show the exception's message as a toast after the loading
                // dialog closes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
        request.execute(TelephoneChargeActivity.this);
        cancelRequest(request);
    }

    /**
     * Posts GetPayList for the number with a 10-second timeout and handles three outcomes: a
     * parsed success, a server-reported failure message, or a transport exception.
     */
    private void queryAmount(String phoneNumber) throws Exception {
        showLoading("", "正在查询");
        Request request = new Request("https://service.example/api/app/finance/GetPayList");
        request.setOutTime(10000);
        request.setEntity(RequestBodyBuilder.makeQueryPhoneFeeParam(getUserEntity(), phoneNumber));
        request.setIRequestListener(new GsonRequestCallback<PhoneLimitationNOrder>(new TypeToken<BaseResponseEntity<PhoneLimitationNOrder>>() {
        }) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<PhoneLimitationNOrder> obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TelephoneChargeActivity.this, "查询成功", Toast.LENGTH_LONG).show();
                        // Replacing amounts keeps selectView's empty check in step with the grid,
                        // and limit here is the value that the payment check compares against.
                        amounts = obj.data.moneyList;
                        limit = obj.data.limitation;
                        adapter.setData(obj.data.moneyList);
                        adapter.notifyDataSetChanged();
                        // The label is the area name and carrier name joined with no separator.
                        gsdText.setText(obj.data.mobileInfo.areaName + obj.data.mobileInfo.busName);
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gsdText.setText("");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onFilure(final Exception result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        gsdText.setText("");
                        dismissLoading();
                    }
                });
            }
        });
        request.execute(this);
        cancelRequest(request);
    }
}
