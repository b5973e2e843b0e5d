/*
 * Reports whether the device has an active, connected network, treating a missing connectivity
 * service or no active network as offline.
 */
package com.garneren.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service is answered as offline instead of being dereferenced.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that also counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
