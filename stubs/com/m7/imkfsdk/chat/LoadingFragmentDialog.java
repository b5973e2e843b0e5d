// Stand-in for the 7moor customer-service SDK's LoadingFragmentDialog: a plain loading dialog.
package com.m7.imkfsdk.chat;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class LoadingFragmentDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("加载中...");
        return dialog;
    }
}
