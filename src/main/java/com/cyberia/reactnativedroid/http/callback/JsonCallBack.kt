/*
 * Reads the response body as text and parses it into a fastjson JSONObject on the background
 * thread.
 */
package com.cyberia.reactnativedroid.http.callback

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.Response

abstract class JsonCallBack<T> : BaseCallBack<T, JSONObject>() {
    public override fun transform(response: Response?): JSONObject? {
        var result: JSONObject? = null

        try {
            val s = if (response != null) {
                if (response.body() != null) {
                    response.body()!!.string()
                } else null
            } else null
            result = JSON.parseObject(s)

        } catch (e: Exception) {
            // A read or parse failure is printed and leaves the result null instead of failing the
            // task.
            e.printStackTrace()
        }

        return result
    }
}
