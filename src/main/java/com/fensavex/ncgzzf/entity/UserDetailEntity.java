/*
 * Plain data holder whose public fields are each exposed by a getter. An unset field reads as null
 * for text and 0.0 for the amounts.
 */
package com.fensavex.ncgzzf.entity;

/**
 * 个人信息, from GetPersonalInfo. Amounts are in yuan.
 */
public class UserDetailEntity {
    public String name;
    public double limitation;
    public double limitSum;
    public String workstation;

    public String getName() {
        return name;
    }

    public double getLimitation() {
        return limitation;
    }

    public double getLimitSum() {
        return limitSum;
    }

    public String getWorkstation() {
        return workstation;
    }
}
