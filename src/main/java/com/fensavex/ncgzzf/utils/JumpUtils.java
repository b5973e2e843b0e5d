/*
 * Starts each screen of the app from any Context by building an explicit Intent for the target
 * activity. Most methods add FLAG_ACTIVITY_NEW_TASK so that a non-activity context, such as the
 * application, can launch them. The web-page entries reuse BaseWebActivity and pass it the title,
 * type and url extras.
 */
package com.fensavex.ncgzzf.utils;

import android.content.Context;
import android.content.Intent;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.PayBackActivity;
import com.fensavex.ncgzzf.activity.BaseWebActivity;
import com.fensavex.ncgzzf.activity.ChangePayPwdActivity;
import com.fensavex.ncgzzf.activity.LogOutActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.activity.TelephoneChargeActivity;
import com.fensavex.ncgzzf.activity.WegQueryTransActivity;
import com.fensavex.ncgzzf.request.UrlConstants;

/**
 * 跳转工具类
 * */

public class JumpUtils {

    public static void elc (Context context){
        Intent intent = new Intent(context, WegQueryTransActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static void phone (Context context){
        Intent intent = new Intent(context, TelephoneChargeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static void payBack (Context context){
        Intent intent = new Intent(context, PayBackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static void history(Context context){
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtra("title","交易记录");
        intent.putExtra("type","1");
        intent.putExtra("url",UrlConstants.PAY_RECORDS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The url is hard-coded rather than built from UrlConstants.HOST, so a host change must be
     * repeated here.
     */
    public static void rank(Context context){
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtra("title","发卡/充值排名");
        intent.putExtra("type","1");
        intent.putExtra("url","https://api.example/h5/TempAction.html");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static void editPayPwd(Context context){
        Intent intent = new Intent(context, ChangePayPwdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The context only builds the Intent, and the start goes through the application instance,
     * which is why NEW_TASK is required. type is an int extra here while the web pages pass the
     * string "1", so receivers must read it with the matching getter.
     */
    public static void login(Context context){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type",1);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * No NEW_TASK flag is set, so the context must be an Activity for startActivity to succeed.
     */
    public static void logOut(Context context){
        Intent intent = new Intent(context, LogOutActivity.class);
        intent.putExtra("type",1);
        context.startActivity(intent);
    }

}
