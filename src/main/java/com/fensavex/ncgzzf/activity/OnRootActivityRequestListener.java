package com.fensavex.ncgzzf.activity;

import android.content.Intent;

/**
 * Receives the request code and result Intent of an activity started for a result.
 */
public interface OnRootActivityRequestListener {
	public void onResult(int requestCode,Intent data);
}
