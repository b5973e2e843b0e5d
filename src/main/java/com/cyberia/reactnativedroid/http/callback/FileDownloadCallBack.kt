/*
 * Streams a response body into the file at filePath on the background thread and reports the
 * download percentage as progress. It yields true when the copy completes, or false when any step
 * throws.
 */
package com.cyberia.reactnativedroid.http.callback

import android.util.Log
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Date

abstract class FileDownloadCallBack(var filePath: String) : BaseCallBack<Int, Boolean>() {

    public override fun transform(response: Response?): Boolean? {
        var success: Boolean
        var `in`: InputStream? = null
        var out: FileOutputStream? = null
        try {
            `in` = response!!.body()!!.byteStream()
            var fileLength = response!!.body()!!.contentLength()
            Log.e("===", "file length:" + fileLength)
            var f = File(filePath)
            out = FileOutputStream(f)
            var bytes: ByteArray? = ByteArray(1024);
            var total = 0;
            var n: Int
            var lastReportTime = Date().time
            do {
                n = `in`.read(bytes)
                if (n > 0) {
                    out.write(bytes, 0, n)
                    total += n;
                    // Percent of the reported length: for example, 51200 bytes of 204800 gives 25.
                    var percent = (total * 100L / fileLength)
                    Log.e("===", "downlaoding" + percent)
                    // Report progress at most every 50 ms, and only when the length is known
                    if (fileLength > 0 && Date().time - lastReportTime > 50) {
                        lastReportTime = Date().time
                        sendProcess(percent.toInt())
                    }
                }
            } while (n > 0)
            // A final 100 is sent when the stream ends, even if the length was unknown and no
            // earlier progress was sent.
            sendProcess(100)
            `in`.close()
            out.flush()
            out.close()
            success = true
        } catch (e: Exception) {
            // On any exception, each stream that was opened is closed and the result is false.
            e.printStackTrace()
            `in`?.close()
            out?.close()
            success = false
        }
        return success
    }
}
