/*
 * Exposes one React Native method that chooses a native action from a "mission" string: opening
 * screens, scanning a QR code, paying, or picking and uploading images. Some actions are started
 * through BaseRootActivity.requestActivityResult. Their listeners report back to JS as device
 * events named after the "callBack" string the caller passed. Image picking is the longest path:
 * the selector returns file paths, MyTakePhotoListener builds a multipart upload queued through
 * MyApplication, and TakePhotoCallBack turns the response into a JSON array of URLs and emits it.
 */
package com.cyberia.reactnativedroid.pack.module

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.cyberia.reactnativedroid.http.Request
import com.cyberia.reactnativedroid.http.callback.JsonArrayCallBack
import com.fensavex.ncgzzf.MyApplication
import com.fensavex.ncgzzf.activity.BaseRootActivity
import com.fensavex.ncgzzf.activity.BaseWebActivity
import com.fensavex.ncgzzf.activity.ChatMainActivity
import com.fensavex.ncgzzf.activity.OnRootActivityRequestListener
import com.fensavex.ncgzzf.activity.QrCodeActivity
import com.fensavex.ncgzzf.utils.JumpUtils
import com.fensavex.ncgzzf.wxapi.WXPayEntryActivity

import java.io.File

import me.nereo.multi_image_selector.MultiImageSelectorActivity

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

open class RNBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * JS reaches this module by the returned name, so renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "RNBridgeModule"
    }

    /**
     * The method returns nothing to JS; any result arrives later as an event emitted by callBack.
     */
    @ReactMethod
    fun RNOpen(map: ReadableMap) {
        val mission = map.getString("mission")
        // When no name is read, later events are emitted under this empty name.
        var callBackName = ""
        try {
            callBackName = map.getString("callBack")
        } catch (e: Exception) {
            // no callback given; keep the empty name
        }
        // The when has no else branch, so an unknown or absent mission does nothing.
        when (mission) {
            "QRCode" -> {
                qrcode(callBackName)
            }
            "logout" -> {
                this.currentActivity!!.finish()
                JumpUtils.logOut(this.currentActivity)
            }
            "phoneBill" -> {//手机营销话单查询
                JumpUtils.phone(this.reactApplicationContext)
            }
            "customerService" -> {//进入客服聊天界面
                var intent = Intent(this.reactApplicationContext, ChatMainActivity::class.java)
                // The cast needs the foreground activity to be a BaseRootActivity; any other
                // activity throws ClassCastException here.
                var aty = this.currentActivity as BaseRootActivity
                aty.startActivity(intent)
            }
            "openCamera" -> {//上传图片
                takePhoto(callBackName)
            }
            "cardBill" -> {//卡业务账单
            //跳转到应用内web页面
            var intent:Intent= Intent()
                // BaseWebActivity reads the title, type and url extras set below.
                intent.setClass(this.currentActivity, BaseWebActivity::class.java)
                intent.putExtra("title","卡业务账单")
                intent.putExtra("type","1")
                intent.putExtra("url","https://communication-service.example/h5/HaiboJSList.html")
                var aty=this.currentActivity as BaseRootActivity;
                aty.startActivity(intent)
            }
            "rank" -> {//选号排行
                JumpUtils.rank(this.reactApplicationContext)
            }
            "WxPay" -> {
                // The cast to ReadableNativeMap is what makes toHashMap available.
                var payData: ReadableNativeMap = map.getMap("data") as ReadableNativeMap
                var params: HashMap<String, String> = payData.toHashMap() as HashMap<String, String>
                // fastjson serialises the flattened map, so {appid:"a"} from JS becomes the body
                // string {"appid":"a"}.
                var body: String = JSON.toJSONString(params)
                val intent = Intent(this.currentActivity, WXPayEntryActivity::class.java)
                intent.putExtra("body", body)
                val aty = this.currentActivity as BaseRootActivity
                // Only RESULT_OK reports "1"; a cancel or any other code reports "-1".
                aty.requestActivityResult(intent, object : OnRootActivityRequestListener {
                    override fun onResult(resultCode: Int, data: Intent?) {
                        if (resultCode == Activity.RESULT_OK) {
                            callBack(callBackName, "1")
                        } else {
                            callBack(callBackName, "-1")
                        }
                    }
                })
            }
            "login" -> {//登录
                this.currentActivity!!.finish()
                JumpUtils.login(this.currentActivity)
            }
            "history" -> {//购机记录
                JumpUtils.history(this.reactApplicationContext)
            }
            "electricity" -> {//电子合同
                JumpUtils.elc(this.reactApplicationContext)
            }
            "backMoney" -> {//返现记录
                JumpUtils.payBack(this.reactApplicationContext)
            }
            "editPayPassword" -> {//设置或修改支付密码
                JumpUtils.editPayPwd(this.reactApplicationContext)
            }
        }
    }


    /**
     * Starts the scanner for a result. Only RESULT_OK emits the scanned text, so a cancelled scan
     * sends JS no event at all.
     */
    fun qrcode(callback: String) {
        val aty = this.currentActivity as BaseRootActivity
        val intent = Intent(aty.applicationContext, QrCodeActivity::class.java)
        val listener = object : OnRootActivityRequestListener {
            override fun onResult(resultCode: Int, data: Intent?) {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the scanner is expected to return data holding a "result"
                    // extra.
                    val result = data!!.getStringExtra("result")
                    Log.e("==11===", "result was:" + result)
                    // hand the scan result to JS after a short delay
                    android.os.Handler().postDelayed({ callBack(callback, result) }, 100)
                }

            }
        }

        aty.requestActivityResult(intent, listener)
    }

    /**
     * Emits through RCTDeviceEventEmitter with the callback name as the event name, so JS must
     * listen for that exact name. Every result in this module reaches JS through here.
     */
    fun callBack(callbackName: String, data: String) {
        this.reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                callbackName,
                data
            )
    }

    fun takePhoto(callbackName: String) {
        var aty = this.currentActivity as BaseRootActivity
        // The selector is opened with the camera hidden, at most 9 picks, count mode 1 and an
        // empty preselection list.
        var intent: Intent = Intent(this.reactApplicationContext, MultiImageSelectorActivity::class.java)
        intent.putExtra("show_camera", false)
        intent.putExtra(
            "max_select_count",
            9
        )
        intent.putExtra(
            "select_count_mode",
            1
        )
        var list = arrayListOf<String>()
        intent.putStringArrayListExtra("default_list", list)
        // The listener keeps the callback name so the upload response can be emitted under it.
        var listener = MyTakePhotoListener(callbackName)
        aty.requestActivityResult(intent, listener)
    }

    /**
     * Upload response handler. It sends JS a JSON array of the AccessUrl of each entry whose State
     * is 1, e.g. ["u1","u2"]. Failed entries are skipped, so the array can be shorter than the
     * number of files; a failed request or a reply that is not an array sends [].
     */
    inner class TakePhotoCallBack : JsonArrayCallBack<Int> {
        /**
         * Event name used when the upload result is emitted.
         */
        var name: String = ""

        constructor(callbackName: String) : super() {
            name = callbackName
        }

        /**
         * The exception argument is ignored. A null rs gives a size of 0, so the emitted array is
         * empty.
         */
        override fun workOnBackThread(rs: JSONArray?, e: Exception?): JSONArray? {

            var entry: JSONObject?
            var url: String?

            var arr: ArrayList<String?> = arrayListOf()
            for (i in 0 until (rs?.size ?: 0)) {
                entry = rs?.getJSONObject(i)
                // fastjson's getIntValue yields 0 for a missing State, so such entries count as
                // failures.
                if (entry?.getIntValue("State") == 1) {//获取成功后解析地址
                    entry = entry?.getJSONObject("Data")
                    // An entry with State 1 must carry Data with AccessUrl; a missing Data throws
                    // at the !!.
                    url = entry!!.getString("AccessUrl");
                    arr.add(url)
                }
            }

            callBack(name, JSON.toJSONString(arr))

            // The response is returned unchanged. Both UI-thread hooks below are empty, so nothing
            // else uses it here.
            return rs
        }

        override fun handleProcessOnUiThread(v: Int?) {
        }

        override fun workOnUiThread(r: JSONArray?) {
        }

    }

    /**
     * Receives the image selector's result and turns the chosen paths into one multipart upload.
     */
    inner class MyTakePhotoListener : OnRootActivityRequestListener {
        var callbackName: String = ""

        constructor(callbackName: String) : super() {
            this.callbackName = callbackName
        }

        override fun onResult(resultCode: Int, data: Intent?) {
            // Any result other than RESULT_OK starts no upload and emits nothing.
            if (resultCode == Activity.RESULT_OK) {

                val url = "https://filein.example/file/AddFiles"
                val builder: MultipartBody.Builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                // Every upload carries this systemId form field in addition to the file parts.
                builder.addFormDataPart("systemId", "YOUR_SYSTEM_ID")

                var paths: ArrayList<String>? = data!!.getStringArrayListExtra("select_result");
                // A null path list means no request and no event.
                if (paths != null) {

                    var file: File
                    for (p in paths.iterator()) {
                        file = File(p)
                        // wait up to 2 s for the selected file to be written
                        var waits = 0
                        // The length is checked before waits is incremented. A file that stays
                        // empty is rechecked after each of 10 sleeps of 200 ms.
                        while ((file.length() == 0L) && waits++ < 10) {
                            Thread.sleep(200)
                        }
                        // Files still missing or empty after the wait are logged and left out of
                        // the body.
                        if (file.exists() && file.length() > 0) {
                            // The part name is "test" plus the text after the last dot, so
                            // "/x/a.jpg" gives "testjpg". A path with no dot gives lastIndexOf -1,
                            // so the whole path is appended, e.g. "test/x/a".
                            builder.addFormDataPart(
                                "file",
                                "test" + p.substring(p.lastIndexOf(".", p.length, true) + 1),
                                RequestBody.create(
                                    MediaType.parse("application/octet-stream"),
                                    file
                                )
                            )
                        } else {
                            Log.e("====", "文件损坏")
                        }
                    }

                    // The request is queued even if no file part was added. Its response goes to
                    // TakePhotoCallBack under the same callback name.
                    val request = Request();
                    request.url = url;
                    // The body is built only after the loop, so it holds every file part that
                    // passed the check.
                    request.requestBody = builder.build();
                    val callBack = TakePhotoCallBack(callbackName)
                    request.callback = callBack
                    // MyApplication's queue sends the request; its response reaches
                    // TakePhotoCallBack.workOnBackThread.
                    MyApplication.getInstance().addRequest(request)
                }
            }
        }

    }
}
