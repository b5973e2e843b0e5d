package com.fensavex.ncgzzf.activity;

import android.content.Intent;

/**
 * Receives the result code and result Intent of an activity started for a result.
 */
public interface OnRootActivityRequestListener {
	public void onResult(int resultCode,Intent data);
}
