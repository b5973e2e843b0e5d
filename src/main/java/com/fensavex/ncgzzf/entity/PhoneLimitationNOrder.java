/*
 * Response pairing the phone's location details with a limitation string and a list of money
 * values.
 */
package com.fensavex.ncgzzf.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhoneLimitationNOrder {
    public PhoneLocationEntity mobileInfo;
    public String limitation;
    /**
     * Gson fills moneyList from the JSON key "list".
     */
    @SerializedName("list")
    public List<String> moneyList;
}
