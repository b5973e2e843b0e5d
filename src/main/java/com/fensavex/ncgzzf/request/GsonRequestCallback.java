/*
 * Parses a JSON response body with Gson into BaseResponseEntity<V> and routes the result to two
 * abstract callbacks. The type token supplied by the subclass gives Gson the full generic type,
 * which erasure would otherwise lose. onSuccess is final, so subclasses react only through
 * onResponseSuccess and onResponseFaliure.
 */
package com.fensavex.ncgzzf.request;

import com.garneren.library.http.listener.AbstractRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;

/**
 * Gson解析数据适配
 */

public abstract class GsonRequestCallback<V> extends AbstractRequestListener{

    private static String LOG_TAG = "GsonRequestCallback";

    private TypeToken<BaseResponseEntity<V>> mCallTypeToken;

    public GsonRequestCallback(TypeToken<BaseResponseEntity<V>> typeToken) {
        mCallTypeToken = typeToken;
    }

    @Override
    public void onFilure(Exception e) {

    }

    @Override @SuppressWarnings("unchecked")
    public final void onSuccess(Object object) {
        // Code "0" means success; any other code passes the server's msg on, and a null or
        // non-entity object gets a fixed message.
        if (object != null && object instanceof BaseResponseEntity) {
            BaseResponseEntity<V> responseBody = (BaseResponseEntity<V>) object;
            if (responseBody.code.equals("0")) {
                onResponseSuccess(responseBody);
            } else {
                onResponseFaliure(responseBody.msg);
            }
        } else {
            onResponseFaliure("无法解析数据！");
        }
    }

    @Override
    public BaseResponseEntity<V> bindData(String entity){
        Gson gson = new Gson();
        BaseResponseEntity<V> responseBody = gson.fromJson(entity, mCallTypeToken.getType());

        return responseBody;
    }


    public abstract void onResponseSuccess(BaseResponseEntity<V> response);

    public abstract void onResponseFaliure(String message);
}
