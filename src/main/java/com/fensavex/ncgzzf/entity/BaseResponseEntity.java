/*
 * Generic response envelope: code and msg, with the payload parsed into data as type T.
 */
package com.fensavex.ncgzzf.entity;

/**
 * 响应response基类
 */

public class BaseResponseEntity<T> {
    public String code;
    public String msg;
    public T data;
}
