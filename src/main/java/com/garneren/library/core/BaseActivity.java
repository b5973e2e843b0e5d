/*
 * Base activity that runs subclass setup in a fixed order, builds a toolbar with an optional back
 * button and menu, and routes permission and activity results to per-call listeners.
 * requestPermissions and requestActivityResult each assign a fresh request code and store the
 * listener in a map under it. The matching result callback removes that entry and invokes it, so
 * each listener fires at most once. A permanently denied permission on request code 0 sends the
 * user to the app's system settings and asks again when settings returns without an OK result.
 */
package com.garneren.library.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fensavex.ncgzzf.R;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Toolbar modes for initToolbar: MODE_BACK adds a back icon, MODE_NONE skips toolbar setup
     * entirely, and MODE_NORMAL and MODE_NONE_ICON are handled the same, with no navigation icon.
     */
    public static final int MODE_BACK = 0;
    public static final int MODE_NONE = 1;
    public static final int MODE_NORMAL = 2;
    public static final int MODE_NONE_ICON = 3;
    /**
     * Incremented before each permission request, so the first code handed out is 1; it is never
     * reset.
     */
    private int permissionRequestCode = 0;
    /**
     * Cycles through 1..0xffff; see requestActivityResult.
     */
    private int activityRequestCode = 0;
    /**
     * Listeners keyed by request code; entries are removed when their result arrives.
     */
    private Map<Integer, OnPermissionRequestListener> mOnPermissionListeners;
    private Map<Integer, OnActivityRequestListener> mOnActivityRequestListeners;
    protected Toolbar toolbar;
    protected TextView toolbarTitle;

    /**
     * Override this to do your set up.
     * The most common way to use this method is:
     * <pre>
     *     {@code
     *      protected void initData(Bundle savedInstanceState){
     *          Boolean foo = savedInstanceState.getBoolean(FOO);
     *      }
     *     }
     * </pre>
     *
     * @param savedInstanceState the saved instance state passed to onCreate, may be null
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * Override this to initial your own views.
     */
    protected abstract void initView();

    /**
     * Override this to load your data.
     */
    protected abstract void loadData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The maps are created before the hooks run, so initData, initView or loadData may already
        // request permissions or results.
        mOnPermissionListeners = new HashMap<>();
        mOnActivityRequestListeners = new HashMap<>();
        initData(savedInstanceState);
        initView();
        loadData();
    }

    protected void initToolbar(int titleResId, int menuId, int mode) {
        String s = getResources().getString(titleResId);
        initToolbar(s, menuId, mode);
    }

    public void onBackOnclick() {
        finish();
    }

    protected void initToolbar(String title, int menuId, int mode) {
        // MODE_NONE leaves toolbar and toolbarTitle untouched. The layout must contain
        // R.id.toolbar, or the setTitle call below fails on a null view.
        if (mode != MODE_NONE) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // The built-in title is blanked so only the separate toolbar_title view shows text.
            toolbar.setTitle("");
            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            if (mode == MODE_BACK) {
                toolbar.setNavigationIcon(R.mipmap.back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through the overridable hook rather than finish, so subclasses can
                        // change what back does.
                        onBackOnclick();
                    }
                });
            }
            setUpTitle(title);
            setMenu(menuId);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes above 0xffff cannot come from requestActivityResult, so they go to the superclass
        // only; for codes in range the superclass is not called.
        if (requestCode > 0xffff) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // remove both looks up and drops the listener, so a repeated code cannot fire it twice;
        // with no listener the result is ignored.
        OnActivityRequestListener onActivityRequestListener = mOnActivityRequestListeners.remove(requestCode);
        if (onActivityRequestListener != null) {
            // Any result other than RESULT_OK, including RESULT_CANCELED, counts as a cancel.
            if (resultCode == Activity.RESULT_OK) {
                onActivityRequestListener.onResultOk(data);
            } else {
                onActivityRequestListener.onResultCancel(data);
            }
        }
    }

    public final void requestActivityResult(Intent intent, OnActivityRequestListener onActivityRequestListener) {
        // Keeps codes within 1..0xffff so they pass the range check in onActivityResult: after
        // 65535 the counter resets to 0 and the next code is 1.
        if (activityRequestCode < 0xffff) {
            activityRequestCode++;
        } else {
            activityRequestCode = 0;
            activityRequestCode++;
        }
        // A null listener still starts the activity, but its result is then dropped.
        if (onActivityRequestListener != null) {
            mOnActivityRequestListeners.put(activityRequestCode, onActivityRequestListener);
        }
        startActivityForResult(intent, activityRequestCode);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is removed up front; if the settings path below is taken it is not called
        // now but passed on to the new request.
        final OnPermissionRequestListener listener = mOnPermissionListeners.remove(requestCode);
        for (int i = 0; i < grantResults.length; i++) {
            // A denied permission with no rationale to show means the user chose not to be asked
            // again.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                // For any nonzero code such a denial is skipped and the listener gets the results
                // as they are; only code 0 opens the settings screen.
                if (requestCode != 0)
                    continue;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                // Opens this app's system details page; when it returns through onResultCancel,
                // the same permissions are requested again under a new code with the same
                // listener.
                requestActivityResult(intent, new ActivityRequestAdapter() {
                    @Override
                    public void onResultCancel() {
                        requestPermissions(listener, permissions);
                    }

                    @Override
                    public void onResultOk(Intent data) {
                        super.onResultOk(data);
                    }
                });
                // Stops at the first such permission, so the listener is not called for this
                // round.
                return;
            }
        }

        if (listener != null) {
            listener.onResult(permissions, grantResults);
        }
    }

    public final void requestPermissions(OnPermissionRequestListener onPermissionListener, String... permissions) {
        permissionRequestCode++;
        // The listener is stored even when null; the result handler checks before calling it.
        mOnPermissionListeners.put(permissionRequestCode, onPermissionListener);
        requestPermission(permissions, permissionRequestCode);
    }

    private void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    protected void setMenu(int menuId) {
        if (toolbar != null) {
            // Clearing first keeps repeated calls from stacking menu items; a menuId of 0 or less
            // leaves the menu empty. Without a toolbar nothing happens.
            toolbar.getMenu().clear();
            if (menuId > 0) {
                toolbar.inflateMenu(menuId);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every click is reported as unhandled.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * The view is looked up on demand, so this also works without initToolbar.
     */
    protected void setUpTitle(String title) {
        // The looked-up view is cached in the field for later calls; the layout must contain
        // R.id.toolbar_title.
        if (toolbarTitle == null)
            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
    }


    protected void setTranslucentStatus() {
        Window window = getWindow();
        // The mask is only the translucent-status flag, so other window flags are left as they
        // are.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
