/*
 * React Native host activity that starts other activities with a listener tied to a generated
 * request code. When the result comes back it goes to that listener, or to the superclass if no
 * listener matches. It also offers a lazily built loading dialog.
 */
package com.fensavex.ncgzzf.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.fensavex.ncgzzf.view.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class BaseRootActivity extends ReactActivity {
    private int activityRequestCode = 0;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener map exists only after onCreate, so both result methods must be used after
        // it.
        mOnActivityRequestListeners = new HashMap<>();
    }

    private Map<Integer, OnRootActivityRequestListener> mOnActivityRequestListeners;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes above 65535 never come from requestActivityResult, which only issues 1 to 65535,
        // so they go straight to the superclass.
        if (requestCode > (1 << 16) - 1) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Removing the entry ensures each listener fires at most once.
        OnRootActivityRequestListener onActivityRequestListener =
                mOnActivityRequestListeners.remove(requestCode);
        if (onActivityRequestListener != null) {
            onActivityRequestListener.onResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void requestActivityResult(
            Intent intent,
            OnRootActivityRequestListener onActivityRequestListener) {

        // The counter runs 1 to 65535 and then wraps. At 65535 the next call sets 0 and then 1, so
        // 0 is never issued.
        if (activityRequestCode < (1 << 16) - 1) {
            activityRequestCode++;
        } else {
            activityRequestCode = 0;
            activityRequestCode ++;
        }

        // Without a listener the activity still starts, and its result falls through to the
        // superclass.
        if (onActivityRequestListener != null) {
            mOnActivityRequestListeners.put(activityRequestCode, onActivityRequestListener);
        }
        startActivityForResult(intent, activityRequestCode);
    }


    public void showLoading(String msg){
        if(loadingDialog == null) {
            loadingDialog = new ProgressDialog(this, "",msg);
        }
        loadingDialog.show();
    }

    public void dismissLoading(){
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
