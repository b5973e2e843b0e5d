/*
 * Base for the app's screens on top of the library base activity. It adds status-bar tinting,
 * fragment transaction helpers and one reusable loading dialog. It also keeps the logged-in user,
 * cached on the application object and persisted as JSON in shared preferences. Requests handed to
 * cancelRequest are collected and cancelled together when the activity is destroyed.
 */
package com.fensavex.ncgzzf.activity;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.garneren.library.utils.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends com.garneren.library.core.BaseActivity {

    protected RelativeLayout actionBarRl;
    protected Dialog loadingDialog;
    protected List<Request> requests;

    private SystemBarTintManager tintManager;
    public static final String SAVE_USER_KEY = "save-user-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are created before the superclass onCreate runs, so anything it triggers can
        // already use them.
        requests = new ArrayList<>();
        tintManager = new SystemBarTintManager(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads a meta-data value declared for this activity in the manifest.
     * @param metaKey meta-data key
     * @return the value, or null if it is missing
     */
    private String getMetaData(String metaKey){
        String value = null;
        try {
            ActivityInfo app = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle appExtras = app.metaData;
            if(appExtras != null){
                value = appExtras.getString(metaKey);
            }
        } catch (NameNotFoundException e) {
            // A missing component is logged, and a null pointer during the lookup is ignored.
            // Either way the method returns null.
            e.printStackTrace();
        } catch (NullPointerException npe){

        }
        return value;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setTitle(String title){
        setUpTitle(title);
    }

    protected void statusBarCoverActivity(){
        // These translucent flags exist only from API 19. They let the content draw under the
        // status and navigation bars; older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    protected void addFragment(int root, Fragment f){
        // Adding to the back stack lets the back key pop this fragment. commitAllowingStateLoss
        // also commits after state is saved, but the change may then be lost if the activity is
        // restored.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(root, f).addToBackStack(null).commitAllowingStateLoss();
    }
    protected void repleaceFragment(int root, Fragment f){
        // Works like addFragment, but replaces whatever is in root instead of stacking on top.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(root, f).addToBackStack(null).commitAllowingStateLoss();
    }
    protected void removeFragment(Fragment f){
        // This is not put on the back stack, so pressing back does not bring the fragment back.
        getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }

    protected void setStatusColor(int color){
        // From API 19 the status bar is made translucent and the tint manager paints the color
        // behind it. Below that the call does nothing.
        if(Build.VERSION.SDK_INT >= 19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        }
    }

    protected void setActionBarBackground(int color) {
        // actionBarRl is never assigned here, so a subclass must set it before calling this.
        actionBarRl.setBackgroundColor(color);
    }

    public UserEntity getUserEntity() {

        // The user is looked up in the application-wide cache first, then in the stored JSON. An
        // empty stored string yields a blank UserEntity that is cached but not saved.
        if (MyApplication.getInstance().userEntity == null) {
            String user = SharedPreferencesUtil.getSharedPreference(getApplicationContext(), SAVE_USER_KEY, "").toString();
            if (!TextUtils.isEmpty(user)) {
                Gson gson = new Gson();
                MyApplication.getInstance().userEntity = gson.fromJson(user, UserEntity.class);
            }else {
                MyApplication.getInstance().userEntity = new UserEntity();
            }
        }

        return MyApplication.getInstance().userEntity;
    }

    public void saveUser(UserEntity userEntity) {

        // The cache and the stored JSON are updated together, so later getUserEntity calls from
        // any activity return this user.
        MyApplication.getInstance().userEntity = userEntity;
        Gson gson = new Gson();
        SharedPreferencesUtil.setSharedPreference(getApplicationContext(), SAVE_USER_KEY, gson.toJson(userEntity));
    }

    public void removeUser() {
        // Clearing both means the next getUserEntity finds nothing and creates a blank user.
        MyApplication.getInstance().userEntity = null;
        SharedPreferencesUtil.removeSharedPreference(getApplicationContext(), SAVE_USER_KEY);
    }

    public void cancelRequest(Request request) {
        // This only records the request; it is cancelled in onDestroy.
        requests.add(request);
    }

    public void showLoading(Dialog loadingDialog){
        // The first dialog given is kept. Later calls with a different dialog still show the first
        // one.
        if(this.loadingDialog == null) {
            this.loadingDialog = loadingDialog;
        }
        this.loadingDialog.show();
    }

    public void showLoading(String msg){
        if(loadingDialog == null) {
            // msg is used only when the dialog is first built. Later calls reuse it with its
            // original text.
            loadingDialog = new ProgressDialog(this, "",msg);
        }
        loadingDialog.show();
    }

    public void showLoading(String title,String msg){
        if(loadingDialog == null) {
            loadingDialog = new ProgressDialog(this,title, msg);
        }
        loadingDialog.show();
    }

    public void dismissLoading(){
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
    @Override
    protected void onDestroy() {
        // Every registered request is cancelled before the superclass tears the activity down.
        for(Request r : requests) {
            r.cancelRequestIfRunning();
        }
        super.onDestroy();
        if(loadingDialog != null)loadingDialog.dismiss();
    }

}
