/*
 * Process-wide singleton that sets up the app at startup and owns one OkHttp client shared by
 * every network path. onCreate reads the package version into static fields and builds the client
 * with 30-second connect and read timeouts, adding body logging in debug builds. It then publishes
 * the instance and resolves which JS bundle React Native should load. Two addRequest overloads
 * send calls for the app's own Request type and for the bridge's request type. Both check
 * responses for a relogin condition and, when found, post a main-thread task that clears the user
 * and restarts the task at the login screen. downAsynFile streams an APK to external storage and
 * reports progress to the DownLoadObserver currently set.
 */
package com.fensavex.ncgzzf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.garneren.library.core.BaseApplication;
import com.garneren.library.http.RequestInterruptedException;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cyberia.reactnativedroid.pack.RNPackage;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.entity.RequestFailedEntity;
import com.fensavex.ncgzzf.entity.UserDetailEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.pack.ImageResizerPackage;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.utils.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class MyApplication extends BaseApplication implements ReactApplication {
    private static MyApplication instance;//Application对象
    OkHttpClient client;
    /**
     * Maps each in-flight app Request to its Call so cancelRequest can find it. Both callbacks
     * remove the entry, and a concurrent map is used because those callbacks run on OkHttp worker
     * threads.
     */
    Map<Request, Call> callMap = new ConcurrentHashMap<Request, Call>();
    /**
     * Set by UpdateJsBundlePath during onCreate; read by MainActivity's builder and by
     * getJSBundleFile.
     */
    public String jsBundleFilePath;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files are loadable before onCreate runs.
        MultiDex.install(this);
    }

    public UserEntity userEntity;
    public UserDetailEntity userDetailEntity;
    /**
     * Bound to the main looper so doRelogin can start the login activity from OkHttp worker
     * threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public static String VersionCodeName;
    public static int VersionCode;//安卓版本号
    public static String VersionName;
    /**
     * Host for ReactApplication consumers. Its package list also includes ImageResizerPackage,
     * which the instance MainActivity builds itself does not add.
     */
    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    List<ReactPackage> list = new ArrayList<>();
                    list.add(new MainReactPackage());
                    list.add(new RNPackage());
                    list.add(new ImageResizerPackage());
                    return list;
                }


                @Nullable
                @Override
                protected String getJSBundleFile() {
                    return jsBundleFilePath;
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any React Native native library is loaded.
        SoLoader.init(this, /* native exopackage */ false);
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        // If the package lookup fails, the version fields keep their defaults (0 and null).
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            VersionCode = pi.versionCode;
            VersionCodeName = pi.versionName;
            VersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                // 设置读取超时时间
                .readTimeout(30, TimeUnit.SECONDS);
        if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    ZLog.e("http=====", message);
                }
            });
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okBuilder.addInterceptor(loggingInterceptor);
        }
        client = okBuilder.build();
        // getInstance returns null until this line has run.
        instance = this;
        UpdateJsBundlePath();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Posts the request body to its URL. The listener's bindData turns the raw response into an
     * object. A RequestFailedEntity becomes a failure carrying its message, and also triggers a
     * relogin when flagged. Any other result goes to onSuccess, and any exception becomes a
     * generic failure. All listener calls happen on an OkHttp worker thread.
     */
    public void addRequest(final Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(request.getUrl()).post(request.getRequestBody());
        Call call = client.newCall(builder.build());
        callMap.put(request, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The map entry is removed before the listener runs, so cancelRequest no longer
                // finds a finished call.
                callMap.remove(request);
                request.getIRequestListener().onFilure(new RequestInterruptedException("网络异常"));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                callMap.remove(request);
                try {
                    if (response != null) {
                        com.garneren.library.http.Response sResponse = new com.garneren.library.http.Response(response);
                        Object data = request.getIRequestListener().bindData(null, sResponse);
                        // Example: bindData returns a RequestFailedEntity with relogin true. The
                        // login screen is posted to the main thread, and the caller still receives
                        // onFilure with that entity's message.
                        if (data != null && data instanceof RequestFailedEntity) {
                            String error = "未知网络错误";
                            if (data != null) {
                                RequestFailedEntity entity = (RequestFailedEntity) data;
                                error = entity.faliedMsg;
                                if (entity.relogin) {
                                    //如果需要重新登录
                                    doRelogin();
                                }
                            }
                            request.getIRequestListener().onFilure(new RequestInterruptedException(error));
                        } else {
                            request.getIRequestListener().onSuccess(data);
                        }
                    } else {
                        String errorMsg = "网络异常";
                        request.getIRequestListener().onFilure(new RequestInterruptedException(errorMsg));
                    }
                } catch (Exception e) {
                    request.getIRequestListener().onFilure(new RequestInterruptedException("网络异常"));
                }
            }
        });
    }

    /**
     * Uses the "filePath" preference only when it is non-empty and the file exists. Otherwise it
     * falls back to the packaged asset bundle, so a deleted downloaded bundle still loads the
     * asset. The file named by "oldfilePath" is then deleted if present; neither preference is
     * changed here.
     */
    public void UpdateJsBundlePath() {
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        String path = sharedPreferences.getString("filePath", "");
        if (path.equals("") || !new File(path).exists()) {
            jsBundleFilePath = "assets://index.android.jsbundle";
        } else {
            jsBundleFilePath = path;
        }
        String oldfilePath = sharedPreferences.getString("oldfilePath", "");
        if (!oldfilePath.equals("") && new File(oldfilePath).exists()) {
            new File(oldfilePath).delete();
        }
    }

    /**
     * Clears userEntity, so checkLogin becomes false. It then starts login from the application
     * context with NEW_TASK and CLEAR_TASK, which finishes the activities already in the task. The
     * posted task runs on the main thread whatever thread calls this.
     */
    private void doRelogin() {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    userEntity = null;
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the body is a JSON object whose "code" string equals one of the
     * RELOGIN_CODE entries. An empty body, a JSON array, a parse error or a missing code all yield
     * false.
     */
    public boolean needRelogin(com.garneren.library.http.Response response) {
        String body = response.getEntity();
        boolean needLogin = false;
        if (!TextUtils.isEmpty(body)) {
            try {
                JsonParser jp = new JsonParser();
                JsonElement e = jp.parse(body);
                if (!e.isJsonArray()) {
                    String resCode = e.getAsJsonObject().get("code").getAsString();
                    for (String code : com.garneren.library.http.Response.ResponseCodeCenter.RELOGIN_CODE) {
                        if (code.equals(resCode)) {
                            needLogin = true;
                            break;
                        }
                    }
                }
            } catch (Exception es) {
                es.printStackTrace();
            }
        }
        return needLogin;
    }

    /**
     * For POST, the body is read once into a string, because an OkHttp body can be consumed only
     * once. The response is rebuilt around that string for the relogin check.
     */
    public void addRequest(final com.cyberia.reactnativedroid.http.Request request) {
        Call call = client.newCall(request.getRequest());
        request.getCallback().setCall(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                request.getCallback().onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (call.request().method().equals("POST")) {
                    MediaType tps = response.body().contentType();
                    String data = response.body().string();
                    okhttp3.Response.Builder builder = new okhttp3.Response.Builder();
                    builder.protocol(response.protocol());
                    builder.body(ResponseBody.create(tps, data));
                    builder.request(response.request());
                    builder.code(response.code());
                    builder.message(response.message());
                    if (needRelogin(new com.garneren.library.http.Response(builder.build()))) {
                        doRelogin();
                    } else {
                        // A fresh body is built from the saved string so the callback receives
                        // unread content.
                        builder.body(ResponseBody.create(tps, data));
                        request.getCallback().onResponse(call, builder.build());
                    }
                } else {
                    // Non-POST responses are passed through untouched, without a relogin check.
                    request.getCallback().onResponse(call, response);
                }
            }
        });
    }

    /**
     * Only calls sent by the app-Request overload are tracked; a request that has already finished
     * is not found, and nothing happens.
     */
    public void cancelRequest(Request request) {
        Call call = callMap.get(request);
        if (call != null) {
            call.cancel();
        }
    }

    private Call downloadCall;

    /**
     * Downloads to gznb.apk under the external "cache" files directory, replacing any earlier
     * file. Progress is reported per 512-byte chunk before that chunk is written; the total is
     * contentLength, which is -1 when the server gives no length. A non-2xx status is routed to
     * onFailure, which reports OnFinish(false).
     */
    public void downAsynFile(String url) {
        final okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .build();
        downloadCall = client.newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Copying the field into a local means an observer removed concurrently is either
                // used whole or skipped, never null at the call.
                DownLoadObserver observer = downLoadObserver;
                if (observer != null) {
                    observer.OnFinish(false);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // Example: a 1024-byte body gives OnDownloading(512, 1024), then
                // OnDownloading(1024, 1024), then OnFinish(true).
                long lengths = response.body().contentLength();
                InputStream inputStream = response.body().byteStream();
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(getExternalFilesDir("cache").getAbsolutePath() + "/gznb.apk"))) {
                    byte[] buffer = new byte[512];
                    int cacheLengths = 0;
                    while (true) {
                        int len = inputStream.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        cacheLengths += len;
                        DownLoadObserver observer = downLoadObserver;
                        if (observer != null) {
                            observer.OnDownloading(cacheLengths, lengths);
                            Log.e("======", cacheLengths + "|" + lengths);
                        }
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    DownLoadObserver observer = downLoadObserver;
                    if (observer != null) {
                        observer.OnFinish(true);
                        Log.e("======", "finished");
                    }

                } catch (IOException e) {
                    Log.e("======", "finished:" + e.getMessage());
                    e.printStackTrace();
                    // Read or write errors reach observers through the same OnFinish(false) path
                    // as network failures.
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private DownLoadObserver downLoadObserver;

    /**
     * A user counts as logged in only when a user entity exists with a non-empty token.
     */
    public final boolean checkLogin() {
        return userEntity != null && !TextUtils.isEmpty(userEntity.token);
    }


    /**
     * Reads userEntity directly, so callers check checkLogin first, as mOnMainItemClickListener
     * does.
     */
    public boolean checkHasPwd() {
        return userEntity.hasPwd;
    }

    public void setDownLoadObserver(DownLoadObserver downLoadObserver) {
        this.downLoadObserver = downLoadObserver;
    }

    /**
     * Clears the observer before cancelling, so no further progress is delivered; downloadCall is
     * set only by downAsynFile, so that must have run first.
     */
    public void removeDwonloadObserver() {
        downLoadObserver = null;
        downloadCall.cancel();
    }

    /**
     * Both callbacks are invoked on an OkHttp worker thread.
     */
    public interface DownLoadObserver {
        void OnDownloading(long current, long total);

        void OnFinish(boolean isSuc);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static  boolean isKFSDK = false;
}
