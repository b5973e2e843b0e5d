package com.fensavex.ncgzzf.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class Utils {
	
	public final static void hiddenSoft(Context context){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles rather than hides: if the keyboard is already hidden, this call can show
		// it.
		imm.toggleSoftInput(0 , InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
