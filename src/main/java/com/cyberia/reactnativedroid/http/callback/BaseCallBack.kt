/*
 * Bridges an OkHttp callback to an AsyncTask: success and failure both start the task, transform
 * and workOnBackThread process the response off the UI thread, progress goes to
 * handleProcessOnUiThread, and the result goes to workOnUiThread.
 */
package com.cyberia.reactnativedroid.http.callback

import android.os.AsyncTask
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

abstract class BaseCallBack<V, R> : ICallBack<V, R>, AsyncTask<Response, V, R>() {
    var call: Call? = null
    fun cancel() {
        call?.cancel()
    }

    var excuted = false

    override fun doInBackground(vararg response: Response): R? {
        var res = response[0]
        return workOnBackThread(transform(res), e)
    }

    var e: Exception? = null

    override fun onPostExecute(result: R?) {
        super.onPostExecute(result)
        workOnUiThread(result)
    }

    override fun onProgressUpdate(vararg values: V) {
        handleProcessOnUiThread(values[0])
    }

    override fun sendProcess(v: V?) {
        super.publishProgress(v)
    }

    override fun onFailure(call: Call?, e: IOException?) {
        // On failure the response is null, and workOnBackThread receives the stored exception.
        this.e = e
        excute(null)
    }

    final override fun onResponse(call: Call?, response: Response?) {
        excute(response)
    }

    fun excute(response: Response?) {
        // The flag makes later calls do nothing, so an AsyncTask, which runs only once, is started
        // at most once.
        if (!excuted) {
            excuted = true
            super.execute(response)
        }
    }

}
