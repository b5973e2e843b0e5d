/*
 * Extends OkHttp's Callback with the conversion, background, UI result and progress hooks that
 * BaseCallBack wires to an AsyncTask.
 */
package com.cyberia.reactnativedroid.http.callback

import okhttp3.Callback
import okhttp3.Response

interface  ICallBack<V,R>:Callback{
    fun workOnUiThread(r: R?)
    fun transform(response: Response?): R?
    fun workOnBackThread(data: R?, e: Exception?): R?
    fun handleProcessOnUiThread(v: V?)
    fun sendProcess(v:V?)
}
