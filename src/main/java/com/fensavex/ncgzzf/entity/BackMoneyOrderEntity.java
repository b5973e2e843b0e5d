/*
 * Payment parameters returned when a refund order is placed: app and partner ids, prepay id,
 * nonce, timestamp, package and signature.
 */
package com.fensavex.ncgzzf.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 返款下单

 */
public class BackMoneyOrderEntity {
    public String appId;
    /**
     * "package" is a Java keyword, so Gson maps that JSON key onto mPackage.
     */
    @SerializedName("package")
    public String mPackage;
    public String nonceStr;
    public String orderNumber;
    public String prepayId;
    public String sign;
    public String timeStamp;
    public String partnerId;
}
