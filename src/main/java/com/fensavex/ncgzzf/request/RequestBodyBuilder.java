/*
 * Builds the JSON parameter objects sent with each request. Most builders start from makeParam,
 * which adds the session fields of the given user, and then add their own keys. The login,
 * verification-code and phone-location builders start from an empty object instead. Every builder
 * returns a new object, so callers may add further keys to it.
 */
package com.fensavex.ncgzzf.request;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.entity.PowerFeeEntity;
import com.fensavex.ncgzzf.model.UserEntity;

/**
 * 创建请求参数
 */

public class RequestBodyBuilder {

    /**公用参数部分*/
    public static JSONObject makeParam(UserEntity user) {
        JSONObject param = new JSONObject();

        // A null user yields an empty object, so the session keys are simply absent from the
        // request.
        if (user != null) {
            param.put("userId",         user.userId);
            param.put("token",          user.token);
            param.put("phone",          user.phone);
            // version comes from the application's value, not from user.version.
            param.put("version",        MyApplication.VersionCodeName);
        }

        return param;
    }

    /**登录参数*/
    public static JSONObject makeLoginParam(String phone, String veryCode) {
        JSONObject param = new JSONObject();

        param.put("phone",              phone);
        param.put("veryCode",           veryCode);

        return param;
    }

    /**验证用户信息*/
    public static JSONObject makeCheckUserInfoParam(UserEntity user, String name, String IDCard, String veryCode) {
        // Session keys are written first, and the identity fields follow under name, idNumber and
        // veryCode.
        JSONObject param = makeParam(user);

        param.put("name",           name);
        param.put("idNumber",       IDCard);
        param.put("veryCode",       veryCode);

        return param;
    }

    /**获取 电费*/
    public static JSONObject makeQueryPowerFeeParam(UserEntity user, String billKey) {

        JSONObject root = makeParam(user);

        root.put("billKey",             billKey);

        return root;
    }

    /**支付电费*/
    public static JSONObject makePayPowerFeeParam(UserEntity user, String pwd, PowerFeeEntity data) {

        // data must be non-null, since its fields are read directly; the payment password goes in
        // as payPwd alongside the bill fields.
        JSONObject root = makeParam(user);

        root.put("contractNo",          data.contractNo);
        root.put("billKey",             data.billKey);
        root.put("paymentDate",         data.paymentDate);
        root.put("delayFine",           data.delayFine);
        root.put("customerName",        data.customerName);
        root.put("payAmount",           data.payAmount);
        root.put("payPwd",              pwd);


        return root;
    }

    /**电话 */
    public static JSONObject makeQueryPhoneFeeParam(UserEntity user, String phoneNum) {

        JSONObject root = makeParam(user);

        root.put("rechargePhone",   phoneNum);

        return root;
    }

    /**支付电话费*/
    public static JSONObject makePayPHoneFeeParam(UserEntity user, String phoneNum, String money, String pwd) {

        // The amount is sent as the caller's string, without conversion.
        JSONObject root = makeParam(user);

        root.put("rechargePhone",   phoneNum);
        root.put("amount",          money);
        root.put("payPwd",          pwd);

        return root;
    }

    /**获取验证码*/
    public static JSONObject makeVeryCodeParams(@NonNull String phone, boolean type) {
        JSONObject root = new JSONObject();

        root.put("phone", phone);
        // A true type is sent as 2 and false as 1, so makeVeryCodeParams(phone, true) gives
        // {phone, type: 2}.
        root.put("type", type ? 2 : 1);

        return root;
    }

    public static JSONObject makePayPwdParams(UserEntity user, @NonNull String password) {
        JSONObject root = makeParam(user);

        root.put("password", password);

        return root;
    }

    /**
     * The parameters come new then old, the reverse of the order the keys are written, so callers
     * must pass them in this order.
     */
    public static JSONObject makeChangePayPwdParams(UserEntity user, String newPassword, String oldPassword) {
        JSONObject root = makeParam(user);

        root.put("oldPassword", oldPassword);
        root.put("newPassword", newPassword);

        return root;
    }

    /**
     * Sends the three flags as JSON booleans plus a fixed clientType value.
     */
    public static JSONObject makePayBackMoney(UserEntity user,
                                              @NonNull boolean hasPhoneAndPower ,
                                              @NonNull boolean hasHaiBo ,
                                              @NonNull boolean hasSale) {
        JSONObject root = makeParam(user);

        root.put("hasPhoneAndPower", hasPhoneAndPower);
        root.put("hasHaiBo", hasHaiBo);
        root.put("hasSale", hasSale);
        root.put("clientType", "app01001");
        return root;
    }


    /**获取手机号码归属地*/
    public static JSONObject makeQueryPhoneLocation(String phoneNum) {

        // No session fields are added, so this lookup needs no logged-in user.
        JSONObject root = new JSONObject();

        root.put("rechargePhone",   phoneNum);

        return root;
    }

}
