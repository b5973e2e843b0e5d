/*
 * Checks the numeric result code of a JSON response and, after a successful login, saves the
 * returned session into the private userinfo preferences.
 */
package com.fensavex.ncgzzf.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;

public class RequestUtils {

    /**判断请求结果*/
    public static boolean checkRequst(JSONObject response) {
        // The response must carry an integer code, because the boxed value is unboxed before the
        // comparison with 0.
        return response.getInteger("code") == 0;
    }

    public static boolean onLogin(Context context, JSONObject response) {
        if (checkRequst(response)) {
            SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userId", response.getJSONObject("data").getString("userId"));
            editor.putString("token", response.getJSONObject("data").getString("token"));
            editor.putString("phone", response.getJSONObject("data").getString("phone"));
            editor.putBoolean("hasPwd", response.getJSONObject("data").getBoolean("hasPwd"));
            // apply writes in the background; a failed code returns false and leaves stored data
            // unchanged.
            editor.apply();
            return true;
        }
        return false;
    }

}
