/*
 * Holds the URL, optional body and callback for one HTTP call and turns them into an OkHttp
 * request. A body makes it a POST; without one the builder's default GET is used.
 */
package com.cyberia.reactnativedroid.http

import com.cyberia.reactnativedroid.http.callback.BaseCallBack
import okhttp3.RequestBody
import okhttp3.Response

open class Request{
    // Falls back to a no-op callback when none has been set
    var callback: BaseCallBack<*, *>? = null
        get() {
            if (field != null) return field
            return object : BaseCallBack<Any, Any>() {
                override fun workOnUiThread(r: Any?) {
                }

                override fun transform(response: Response?): Any? {
                    return null
                }

                override fun workOnBackThread(data: Any?, e: java.lang.Exception?): Any? {
                    return data
                }

                override fun handleProcessOnUiThread(v: Any?) {
                }
            }
        }
    var requestBody: RequestBody? = null
    var url:String ?= null

    fun getRequest(): okhttp3.Request {
        builder.url(url)
        // The builder is kept across calls, so each getRequest call sets the URL again before
        // building.
        return if (requestBody != null) builder.post(requestBody!!).build() else builder.build()
    }
    val builder = okhttp3.Request.Builder()
}
