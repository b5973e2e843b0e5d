/*
 * Result of a phone number lookup: area and carrier codes and names, the queried mobile, info and
 * a return code.
 */
package com.fensavex.ncgzzf.entity;

/**
 * 手机号查询
 */

public class PhoneLocationEntity {
    public String areaCode;
    public String areaName;
    public String busCode;
    public String busName;
    public String info;
    public String mobile;
    public String retCode;
}
