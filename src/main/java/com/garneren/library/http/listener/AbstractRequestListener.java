/*
 * Base request listener that checks each response body for a server code demanding re-login before
 * handing the raw text to a subclass parser. A cancel flag, set by cancel, lets subclass work
 * abort through checkIfCanceled.
 */
package com.garneren.library.http.listener;

import android.text.TextUtils;

import com.garneren.library.http.RequestInterruptedException;
import com.garneren.library.http.RequestTask;
import com.garneren.library.http.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fensavex.ncgzzf.entity.RequestFailedEntity;

public abstract class AbstractRequestListener implements IRequestListener {
    public boolean isCancelled;

    protected void cancel() {
        this.isCancelled = true;
    }

    /**
     * 检查当前请求是否被取消·
     *
     * @throws RequestInterruptedException
     */

    protected void checkIfCanceled() throws RequestInterruptedException {
        if (isCancelled) {
            throw new RequestInterruptedException("request has been cancelled");
        }
    }

    @Override
    public Object bindData(RequestTask task, Response response) throws RequestInterruptedException {
        String jsonString = response.getEntity();
        // A null or empty body yields a failure entity with a fixed message and relogin left
        // unset.
        if (!TextUtils.isEmpty(jsonString)) {
            JsonParser jp = new JsonParser();
            JsonElement e = jp.parse(jsonString);
            // The body must be a JSON object with msg and code members. For example
            // {"code":"1018","msg":"expired"} returns a relogin entity with message expired, while
            // code "0" goes to bindData(String).
            String errorMsg = e.getAsJsonObject().get("msg").getAsString();
            String resCode = e.getAsJsonObject().get("code").getAsString();
            for (String code : Response.ResponseCodeCenter.RELOGIN_CODE) {
                if (code.equals(resCode)) {
                    RequestFailedEntity entity = new RequestFailedEntity();
                    entity.faliedMsg = errorMsg;
                    entity.relogin = true;
                    return entity;
                }
            }
            return bindData(jsonString);
        } else {
            RequestFailedEntity entity = new RequestFailedEntity();
            entity.faliedMsg = "未知错误";
            return entity;
        }
    }

    @Override
    public void onProgressUpdate(int totalSize, int currentSize) {

    }

    public abstract Object bindData(String content);
}
