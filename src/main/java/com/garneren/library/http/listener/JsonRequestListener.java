/*
 * Parses each response body into a fastjson JSONObject without a target type.
 */
package com.garneren.library.http.listener;

import com.alibaba.fastjson.JSON;

public abstract class JsonRequestListener extends AbstractRequestListener {
    @Override
    public Object bindData(String content) {
        return JSON.parseObject(content);
    }


}
