/*
 * Builds a POST request whose body is the given JSON object serialized as UTF-8 JSON text, and
 * stores the URL and callback on the base Request.
 */
package com.cyberia.reactnativedroid.http

import com.alibaba.fastjson.JSONObject
import com.cyberia.reactnativedroid.http.callback.BaseCallBack
import okhttp3.MediaType
import okhttp3.RequestBody

open class JsonRequest : Request {
    constructor(url: String, jsonObject: JSONObject, callback: BaseCallBack<*, *>?) : super() {
        this.jsonObject = jsonObject
        super.requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString())
        super.url = url
        super.callback = callback
    }

    var jsonObject: JSONObject? = null
}
