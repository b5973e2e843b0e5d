/*
 * Hides the soft keyboard.
 */
package com.fensavex.ncgzzf.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class Utils {
	
	public final static void hiddenSoft(Context context){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The context must be an Activity or the cast fails; the decor view's token covers the
		// whole window.
		imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
	}

}
