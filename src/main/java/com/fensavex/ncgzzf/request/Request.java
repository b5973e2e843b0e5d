package com.fensavex.ncgzzf.request;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garneren.library.http.listener.IRequestListener;
import com.fensavex.ncgzzf.MyApplication;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A POST of a JSON entity to url. MyApplication sends it and reports the result to the listener.
 */
public class Request {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private JSONObject entity;
    private IRequestListener iRequestListener;
    /**
     * Milliseconds. MyApplication's client applies its own 30 s timeouts.
     */
    private int outTime;

    public Request(String url) {
        this.url = url;
    }

    public void setEntity(JSONObject entity) {
        this.entity = entity;
    }

    public void setIRequestListener(IRequestListener iRequestListener) {
        this.iRequestListener = iRequestListener;
    }

    public IRequestListener getIRequestListener() {
        return iRequestListener;
    }

    public void setOutTime(int outTime) {
        this.outTime = outTime;
    }

    public void execute(Context context) {
        MyApplication.getInstance().addRequest(this);
    }

    public void cancelRequestIfRunning() {
        MyApplication.getInstance().cancelRequest(this);
    }

    public String getUrl() {
        return url;
    }

    /**
     * A null entity is sent as an empty JSON object.
     */
    public RequestBody getRequestBody() {
        String json = entity == null ? "{}" : entity.toJSONString();
        return RequestBody.create(JSON_TYPE, json);
    }
}
