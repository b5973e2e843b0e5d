/*
 * Returns the whole response body as a string, or null when the response or its body is absent.
 */
package com.cyberia.reactnativedroid.http.callback

import okhttp3.Response

abstract class StringCallBack<T> : BaseCallBack<T, String>() {
    public override fun transform(response: Response?): String? {
        var result: String? = null
        if (response != null) {
            if (response.body() != null) {
                result = response.body()!!.string()
            }
        }
        return result
    }
}
