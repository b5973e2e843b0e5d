/*
 * Reads the response body as text and parses it into a fastjson JSONArray on the background
 * thread.
 */
package com.cyberia.reactnativedroid.http.callback

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import okhttp3.Response

abstract class JsonArrayCallBack<T> : BaseCallBack<T, JSONArray>() {
    public override fun transform(response: Response?): JSONArray? {
        var result: JSONArray? = null

        try {
            val s = if (response != null) {
                if (response.body() != null) {
                    response.body()!!.string()
                } else null
            } else null
            result = JSON.parseArray(s)

        } catch (e: Exception) {
            // A read or parse failure is printed and leaves the result null instead of failing the
            // task.
            e.printStackTrace()
        }

        return result
    }
}
