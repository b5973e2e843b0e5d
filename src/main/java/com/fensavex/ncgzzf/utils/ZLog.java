/*
 * Passes each message straight to Android's error-level log under the given tag.
 */
package com.fensavex.ncgzzf.utils;

import android.util.Log;

public class ZLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
