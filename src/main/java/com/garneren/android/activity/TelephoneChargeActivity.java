/*
 * Lets the user top up a mobile phone balance for a number they type or pick from their contacts.
 * When the field holds a valid 11-digit number, queryAmount asks the server for the allowed
 * amounts, a spending limit and the number's area and carrier, then refills the three-column
 * amount grid. Tapping an amount runs selectView, which checks the number and the limit and then
 * opens NBCardPayActivity for a result. When that result comes back, createOrder posts the payment
 * with the returned "pwd" extra. The fields amount, contact, limit, amounts and selectButton carry
 * state between these steps.
 */
package com.garneren.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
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
import com.garneren.android.adapter.TelChargeAdapter;
import com.garneren.android.request.CustomerRequest;
import com.garneren.android.request.OrderRequest;
import com.garneren.android.view.MySearchEditTextView;
import com.garneren.library.core.ActivityRequestAdapter;
import com.garneren.library.core.OnActivityRequestListener;
import com.garneren.library.core.PermissionRequestAdapter;
import com.garneren.library.http.listener.JsonRequestListener;
import com.garneren.library.listener.AbsTextWatcher;
import com.garneren.library.utils.PatternUtil;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.entity.PhoneLimitationNOrder;
import com.fensavex.ncgzzf.entity.PhoneLocationEntity;
import com.fensavex.ncgzzf.request.GsonRequestCallback;
import com.fensavex.ncgzzf.request.RequestBodyBuilder;

import java.util.ArrayList;
import java.util.List;

public class TelephoneChargeActivity extends BaseActivity {


    private ProgressDialog dialog = null;
    /**
     * Amount string of the last tapped button, read from its tag, for example "50".
     */
    private String amount;
    /**
     * Number trimmed from the field at tap time; createOrder reads this value when the payment
     * result arrives.
     */
    String contact;
    /**
     * The currently highlighted amount button, so the next tap or onResume can restore its
     * unselected look.
     */
    private Button selectButton;

    List<String> amounts;
    RecyclerView recyclerView;
    private TelChargeAdapter adapter;
    private TextView gsdText;

    private ImageView imContacts;
    boolean canNext = false;
    String title;

    private MySearchEditTextView etPhone;
    /**
     * Per-charge limit from the last successful queryAmount; null until one succeeds, and while
     * null no payment is started.
     */
    private String limit;
    /**
     * Built once in initDialog and shown again each time a chosen amount exceeds limit.
     */
    private Dialog mLimitDialog;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_telephone_charge);
        initToolbar("充值话费", -1, 0);
        initDialog();
        title = "充值话费";

        etPhone = (MySearchEditTextView) findViewById(R.id.telephonecharge_phone);
        imContacts = (ImageView) findViewById(R.id.telephonecharge_contacts);
        gsdText = (TextView) findViewById(R.id.telephonecharge_gsd);

        imContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(new PermissionRequestAdapter() {
                    @Override
                    public void onResult(@NonNull String[] permission, int[] granteds) {
                        // Only the first result is checked because only READ_CONTACTS is
                        // requested.
                        if (granteds.length > 0 && granteds[0] == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            requestActivityResult(intent, new ActivityRequestAdapter() {
                                @Override
                                public void onResultOk(Intent data) {
                                    if (data != null) {
                                        String phoneNumber = null;
                                        try {
                                            // Any exception from the contact lookup is swallowed,
                                            // so phoneNumber stays null and the field is set to
                                            // empty text.
                                            phoneNumber = readContact(data);
                                        } catch (Exception e) {
                                        }
                                        // Setting the text fires the watcher below, so a picked
                                        // 11-digit number starts the amount query straight away.
                                        etPhone.setText(phoneNumber);
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "读取通讯录权限获取失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.READ_CONTACTS);
            }
        });

        etPhone.setKey("phone");
        etPhone.addTextChangedListener(new AbsTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //设置EditText光标位置
                CharSequence editable = etPhone.getText();
                if (editable instanceof Spannable) {
                    Spannable spanText = (Spannable) editable;
                    // Moves the cursor to the end after every change, including text set from code
                    // such as the contact picker.
                    Selection.setSelection(spanText, editable.length());
                }
                // Clears the carrier text on every edit so it never describes a number that has
                // since changed.
                gsdText.setText("");
                // Only exactly 11 characters are checked; shorter or longer input shows nothing
                // and sends no query.
                if (s.length() == 11) {
                    if (!PatternUtil.isMobile(s.toString())) {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before querying so the loading dialog and the grid
                        // are visible.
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
        // adapter is assigned in initData, so initData must already have run for the grid to get
        // its adapter.
        recyclerView.setAdapter(adapter);

        // Pre-filling the field fires the watcher, so a stored valid number queries its amounts as
        // soon as the screen opens.
        etPhone.setText(etPhone.getFirst());
    }

    private void initDialog() {

        // A null listener is enough; the dialog closes by itself when its button is pressed.
        mLimitDialog = new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage("充值金额超出限额")
                .setNegativeButton("确定", null)
                .create();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the unselected style of the last tapped button when coming back, for example
        // from the payment screen; amount keeps its value.
        if (selectButton != null) {
            selectButton.setBackgroundResource(R.drawable.rounded_corners_white);
            selectButton.setTextColor(Color.parseColor("#FFEB5544"));
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Default amounts shown before any query; queryAmount replaces this list with the server's
        // list.
        amounts = new ArrayList<>();
        amounts.add("10");
        amounts.add("20");
        amounts.add("50");
        amounts.add("100");
        amounts.add("200");
        amounts.add("500");

        adapter = new TelChargeAdapter(this, amounts, new TelChargeAdapter.OnItemclickListener() {
            @Override
            public void OnItemClick(View view, int i) {
                // The position argument is ignored; selectView reads the amount from the button's
                // tag instead.
                selectView((Button) view);
            }
        });
    }

    private void selectView(Button view){
        if (selectButton != null) {
            selectButton.setBackgroundResource(R.drawable.rounded_corners_white);
            selectButton.setTextColor(Color.parseColor("#FFEB5544"));
        }

        // An empty list ignores the tap, which matters after a query returns no amounts.
        if (amounts != null && amounts.size() > 0) {
            amount = view.getTag().toString();
            // The tapped button is highlighted even when the number check below fails.
            view.setBackgroundResource(R.drawable.rounded_corners);
            view.setTextColor(Color.WHITE);
            selectButton = view;
            contact = etPhone.getText().toString().trim();

            // Checks run in order: empty number, then the mobile pattern, then the limit, and each
            // failure stops there.
            if ("".equals(contact)) {
                Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            } else if (!PatternUtil.isMobile(contact)) {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            } else if (limit != null) {

                // Compares as numbers, so a limit of "100" with an amount of "200" shows the limit
                // dialog, while an amount of "100" is allowed because only a strictly greater
                // amount is refused.
                if(Double.valueOf(limit)<Double.valueOf(amount)){
                    mLimitDialog.show();
                } else {
                    try {
                        Intent i = new Intent();
                        i.setClass(TelephoneChargeActivity.this, NBCardPayActivity.class);
                        i.putExtra("amount", amount);
                        i.putExtra("number", contact);
                        i.putExtra("limit", limit);
                        // The result Intent must carry a "pwd" extra; onResultOk passes it with
                        // the amount and contact fields to createOrder.
                        requestActivityResult(i, new OnActivityRequestListener() {
                            public void onResultOk(Intent data) {
                                String pwd = data.getStringExtra("pwd");
                                createOrder(amount, contact, pwd);
                            }

                            // Only the no-argument cancel shows a message; the Intent overload
                            // below does nothing.
                            public void onResultCancel() {
                                Toast.makeText(TelephoneChargeActivity.this, "用户取消", Toast.LENGTH_SHORT).show();
                            }

                            public void onResultCancel(Intent data) {
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Resolves the contact returned by the picker to its first phone number with spaces and
     * hyphens removed, for example "138-0013 8000" becomes "13800138000". Returns an empty string
     * when the contact has no number or cannot be read.
     */
    private String readContact(Intent data) throws Exception {
        Uri contactData = data.getData();
        Cursor cur = this.getContentResolver().query(contactData, null, null, null, null);
        // Only the first row is used; the picker's URI points to a single contact.
        if (cur != null && cur.moveToFirst()) {
            String phoneNumber = "";

            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // HAS_PHONE_NUMBER is 0 or 1, so the phone table is only queried when the contact has
            // at least one number.
            int phoneCount = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            String contactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            if (phoneCount > 0) {
                // Looks up the phone rows for this contact's _ID, since the contact row itself
                // holds no number.
                Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);
                if (phones.moveToFirst()) {
                    // "data1" is the column that ContactsContract phone rows use for the number.
                    phoneNumber = phones.getString(phones.getColumnIndex("data1"));
                    phoneNumber = phoneNumber.replace(" ", "");
                    phoneNumber = phoneNumber.replace("-", "");
                    phones.close();
                    // Both cursors are closed before this early return, because the closing code
                    // at the end is skipped.
                    cur.close();
                    return phoneNumber;
                }
                phones.close();
            }
        }
        if (cur != null) {
            cur.close();
        }
        return "";
    }

    /*
    创建订单
     */
    private void createOrder(final String orderAmount, final String phoneNumber, final String password) {
        // The loading dialog is dismissed in both the success and the failure callbacks.
        showLoading("加载提示", "正在加载，请稍等...");

        OrderRequest request = new OrderRequest("https://communication-service-v1.example/api/app/finance/PayPhoneFee");
        request.setOutTime(10 * 1000);
        // The body is built from the signed-in user, the number, the amount and the password
        // returned by the payment screen.
        request.setEntity(RequestBodyBuilder.makePayPHoneFeeParam(getUserEntity(), phoneNumber, orderAmount, password));
        request.setIRequestListener(new JsonRequestListener() {
            @Override
            public void onSuccess(final Object result) {
                // Callbacks may arrive off the main thread, so every view change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject json = (JSONObject) result;
                        try {
                            // A code of "0" means success; any other code shows the server's "msg"
                            // text in a dialog.
                            if (json.getString("code").equals("0")) {
                                // Clearing the field fires the watcher, which clears the carrier
                                // text; with zero length no new query is sent.
                                etPhone.setText("");
                                // The custom field keeps the number that succeeded.
                                etPhone.saveData(phoneNumber);
                                Toast.makeText(getApplicationContext(), "充值成功！", Toast.LENGTH_LONG).show();
                            } else {
                                new AlertDialog.Builder(TelephoneChargeActivity.this).setTitle("提示")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).setMessage(json.getString("msg"))
                                        .show();
                            }

                        } catch (Exception e) {
                        }
                        // Runs after the try, so the loading dialog closes even when reading the
                        // response throws.
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onFilure(final Exception result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // The exception message is shown as is and may be empty.
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });
        request.execute(this);
        cancelRequest(request);
    }

    /**
     * Loads the amounts, limit and area/carrier text for one valid number. A response replaces the
     * grid contents and the limit used by selectView, and any failure clears the carrier text.
     */
    private void queryAmount(String phoneNumber) throws Exception {
        showLoading("", "正在查询");

        OrderRequest request = new OrderRequest("http://communication-service-v1.example/api/app/finance/GetPayList");
        request.setOutTime(10 * 1000);
        request.setEntity(RequestBodyBuilder.makeQueryPhoneFeeParam(getUserEntity(), phoneNumber));
        request.setIRequestListener(new GsonRequestCallback<PhoneLimitationNOrder>(
                new TypeToken<BaseResponseEntity<PhoneLimitationNOrder>>() {
                }) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<PhoneLimitationNOrder> obj) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TelephoneChargeActivity.this, "查询成功", Toast.LENGTH_LONG).show();

                        // amounts is replaced as well as the adapter data, so the empty check in
                        // selectView looks at the server's list.
                        amounts = obj.data.moneyList;
                        // The limit is replaced by each successful query, so it always belongs to
                        // the last number queried.
                        limit = obj.data.limitation;
                        adapter.setData(obj.data.moneyList);
                        adapter.notifyDataSetChanged();

                        // Area name and carrier name are joined with no separator.
                        gsdText.setText(obj.data.mobileInfo.areaName+obj.data.mobileInfo.busName);

                        dismissLoading();
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query clears only the carrier text; the previous amounts and
                        // limit stay in place.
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

    /**
     * Builds a carrier lookup request for one number; a response writes only its carrier name to
     * the carrier text, and a failure shows a message that begins with a fixed prefix.
     */
    private void queryPhoneLocation(String phoneNumber) {
        CustomerRequest request = new CustomerRequest("/api/app/finance/ GetMobileInfo");
        request.setEntity(RequestBodyBuilder.makeQueryPhoneLocation(phoneNumber));
        request.setIRequestListener(new GsonRequestCallback<PhoneLocationEntity>(new TypeToken<BaseResponseEntity<PhoneLocationEntity>>() {
        }) {
            @Override
            public void onResponseSuccess(final BaseResponseEntity<PhoneLocationEntity> obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gsdText.setText(obj.data.busName);
                    }
                });
            }

            @Override
            public void onResponseFaliure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "查询运营商失败:" + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFilure(final Exception result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
