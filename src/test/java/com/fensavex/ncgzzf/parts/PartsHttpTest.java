/*
 * Tests of the app's HTTP layer against a local test backend: the request classes with each
 * callback type, the app's listener-based Request, login persistence, Glide image loading in the
 * banner screen, and the application's apk download. setUp adds an interceptor that answers the
 * path /empty with an empty 200 body, and passes every other request to the backend. Callbacks
 * append what they receive to the shared got list. send and sendRequest note its size, submit the
 * request, wait for it to grow, and return the first new entry. upload stores bytes on the backend
 * and returns their URL, which later requests fetch.
 */
package com.fensavex.ncgzzf.parts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.cyberia.reactnativedroid.http.JsonRequest;
import com.cyberia.reactnativedroid.http.callback.*;
import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.TestHttp;
import com.fensavex.ncgzzf.activity.BannerContentActivity;
import com.fensavex.ncgzzf.activity.LoginActivity;
import com.fensavex.ncgzzf.entity.BaseResponseEntity;
import com.fensavex.ncgzzf.model.UserEntity;
import com.fensavex.ncgzzf.request.Request;
import com.fensavex.ncgzzf.request.RequestUtils;
import com.fensavex.ncgzzf.testing.TestBackend;
import com.fensavex.ncgzzf.testing.Wait;
import com.garneren.library.http.listener.EntityRequestListener;
import com.garneren.library.http.listener.StringRequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import backend.Backend;
import okhttp3.*;

@RunWith(RobolectricTestRunner.class)
public class PartsHttpTest {
    private static final String API = "https://api.example/api/app/";
    private Backend backend;
    private MyApplication app;
    /**
     * Synchronized so that callbacks can append while the test thread polls the list through
     * Wait.until.
     */
    private final List<Object> got = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = MyApplication.getInstance();
        // plays a server answering /empty with an empty body
        TestHttp.addInterceptor(app, chain -> chain.request().url().encodedPath().equals("/empty")
                ? new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                .message("OK").body(ResponseBody.create(null, "")).build() : chain.proceed(chain.request()));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String upload(byte[] data) throws IOException {
        // A multipart form with a systemId field and a PNG-typed file part, whatever the bytes
        // actually are.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("systemId", "1")
                .addFormDataPart("file", "test.png", RequestBody.create(MediaType.parse("image/png"), data)).build();
        okhttp3.Request r = new okhttp3.Request.Builder().url(backend.baseUrl() + "/file/AddFiles").post(body).build();
        // Uses a plain OkHttpClient, not the app's, so the app's interceptors never see uploads.
        String reply = new OkHttpClient().newCall(r).execute().body().string();
        // The reply is a JSON array. The URL is read from the first element's Data.AccessUrl.
        return JSON.parseArray(reply).getJSONObject(0).getJSONObject("Data").getString("AccessUrl");
    }

    private static JSONObject codeFor(String phone) {
        // The phone is spliced into the JSON text as-is, with type fixed to "1".
        return JSON.parseObject("{\"type\":\"1\",\"phone\":\"" + phone + "\"}");
    }

    /** What the request's callback handed to the UI thread. */
    private Object send(com.cyberia.reactnativedroid.http.Request request) throws Exception {
        // The index is taken before submitting, so entries left by earlier calls are skipped. For
        // example, with 2 entries already present, this returns element 2.
        int before = got.size();
        app.addRequest(request);
        Wait.until(() -> got.size() > before);
        return got.get(before);
    }

    /**
     * A request with a URL and a callback but no body.
     */
    private com.cyberia.reactnativedroid.http.Request get(String url, BaseCallBack<?, ?> callback) {
        com.cyberia.reactnativedroid.http.Request r = new com.cyberia.reactnativedroid.http.Request();
        r.setUrl(url);
        r.setCallback(callback);
        return r;
    }

    /**
     * Passes the parsed object straight through on the background thread and records it on the UI
     * thread. Progress is ignored.
     */
    private JsonCallBack<Object> json() {
        return new JsonCallBack<Object>() {
            public void workOnUiThread(JSONObject r) {
                got.add(r);
            }

            public JSONObject workOnBackThread(JSONObject data, Exception e) {
                return data;
            }

            public void handleProcessOnUiThread(Object v) {
            }
        };
    }

    /**
     * Writes to path. The background step passes on the success flag, and each progress value is
     * appended to the caller's list.
     */
    private FileDownloadCallBack download(String path, List<Integer> progress) {
        return new FileDownloadCallBack(path) {
            public void workOnUiThread(Boolean r) {
                got.add(r);
            }

            public Boolean workOnBackThread(Boolean data, Exception e) {
                return data;
            }

            public void handleProcessOnUiThread(Integer v) {
                progress.add(v);
            }
        };
    }

    @Test
    public void bannerContentLoadsOneImagePerUrlWithThePlaceholder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x4 RGB image encoded as a real PNG, so that Glide can decode it.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The second URL names a file the backend never received.
        String[] urls = {upload(png.toByteArray()), backend.baseUrl() + "/file/none.png"};
        Intent intent = new Intent().putExtra("title", "活动详情").putExtra("content", urls);
        BannerContentActivity activity = Robolectric.buildActivity(BannerContentActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.banner_list);
        // One row per URL.
        assertEquals(2, list.getChildCount());
        ImageView loaded = (ImageView) list.getChildAt(0);
        ImageView missing = (ImageView) list.getChildAt(1);
        // Glide cross-fades from the placeholder to the image
        Wait.until(() -> loaded.getDrawable() instanceof TransitionDrawable);
        TransitionDrawable fade = (TransitionDrawable) loaded.getDrawable();
        assertEquals(R.mipmap.banner_back, shadowOf(fade.getDrawable(0)).getCreatedFromResId());
        assertTrue(fade.getDrawable(1) instanceof GlideBitmapDrawable);
        // The failed row keeps the placeholder.
        assertEquals(R.mipmap.banner_back, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void jsonRequestPostsAndOnLoginKeepsOnlyACodeZeroReply() throws Exception {
        assertEquals("0", ((JSONObject) send(new JsonRequest(API + "agent/sendVeryCode", codeFor("13800138000"), json()))).getString("code"));
        JSONObject login = new JSONObject();
        login.put("phone", "13800138000");
        // The login uses the code the backend last issued for that phone.
        login.put("veryCode", backend.lastCode("13800138000"));
        JSONObject reply = (JSONObject) send(new JsonRequest(API + "agent/login", login, json()));
        // onLogin accepts this code-0 reply and stores token, userId and hasPwd in the "userinfo"
        // preferences.
        assertTrue(RequestUtils.onLogin(app, reply));
        SharedPreferences sp = app.getSharedPreferences("userinfo", 0);
        String token = reply.getJSONObject("data").getString("token");
        assertEquals(token, sp.getString("token", null));
        assertEquals("10001", sp.getString("userId", null));
        assertTrue(sp.getBoolean("hasPwd", false));
        // the code is used up: the second login is refused and changes nothing
        assertFalse(RequestUtils.onLogin(app, (JSONObject) send(new JsonRequest(API + "agent/login", login, json()))));
        assertEquals(token, sp.getString("token", null));
    }

    @Test
    public void stringArrayAndFileCallbacksReadTheirReplies() throws Exception {
        // A StringCallBack gets the raw reply text, checked here for the masked phone in the
        // message.
        String text = (String) send(new JsonRequest(API + "agent/sendVeryCode", codeFor("13800138000"), new StringCallBack<Object>() {
            public void workOnUiThread(String r) {
                got.add(r);
            }

            public String workOnBackThread(String data, Exception e) {
                return data;
            }

            public void handleProcessOnUiThread(Object v) {
            }
        }));
        assertTrue(text, text.contains("验证码已发送至138****8000"));
        // The uploaded bytes are the JSON text of a three-element array, so fetching them back
        // with a JsonArrayCallBack yields size 3.
        assertEquals(3, ((JSONArray) send(get(upload("[1,2,3]".getBytes()), new JsonArrayCallBack<Object>() {
            public void workOnUiThread(JSONArray r) {
                got.add(r);
            }

            public JSONArray workOnBackThread(JSONArray data, Exception e) {
                return data;
            }

            public void handleProcessOnUiThread(Object v) {
            }
        }))).size());

        // 300000 seeded random bytes, the same on every run, to compare the download byte for
        // byte.
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        File file = new File(app.getCacheDir(), "down.bin");
        List<Integer> progress = new ArrayList<>();
        String url = upload(data);
        assertEquals(true, send(get(url, download(file.getPath(), progress))));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The last progress value reported is 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The target directory does not exist, so the download reports false.
        assertEquals(false, send(get(url, download(app.getCacheDir() + "/none/down.bin", progress))));
    }

    @Test
    public void listenersParseRepliesAndBothRequestKindsHandleReloginAndEmptyReplies() throws Exception {
        // EntityRequestListener parses the reply into a BaseResponseEntity, whose msg holds the
        // masked phone.
        BaseResponseEntity<?> reply = (BaseResponseEntity<?>) sendRequest(API + "agent/sendVeryCode", codeFor("18612345678"),
                new EntityRequestListener<BaseResponseEntity<Object>>() {
                    public void onSuccess(Object result) {
                        got.add(result);
                    }

                    public void onFilure(Exception e) {
                        got.add(e);
                    }
                });
        assertEquals("验证码已发送至186****5678", reply.msg);
        got.clear();
        UserEntity stale = new UserEntity();
        stale.userId = "10001";
        stale.token = "expired";
        // A stale token that the server rejects.
        app.userEntity = stale;
        JSONObject body = (JSONObject) JSON.toJSON(stale);
        app.addRequest(new JsonRequest(API + "agent/GetPersonalInfo", body, json()));
        // The rejection makes the application itself start LoginActivity with type 1 and clear the
        // user, and the callback receives nothing.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("type", 0));
        assertNull(app.userEntity);
        assertTrue(got.isEmpty());
        // An empty reply body reaches the JSON callback as null.
        assertNull(send(new JsonRequest("https://api.example/empty", body, json())));

        StringRequestListener listener = new StringRequestListener() {
            public void onSuccess(Object result) {
                got.add("success " + result);
            }

            public void onFilure(Exception e) {
                got.add(e.getMessage());
            }
        };
        // For the listener-based Request, the same rejection arrives through onFilure carrying the
        // relogin message.
        assertEquals("登录已失效，请重新登录", sendRequest(API + "agent/GetPersonalInfo", body, listener));
        // Takes the login launch that this rejection started, so it is not left queued.
        Wait.until(() -> shadowOf(app).getNextStartedActivity() != null);
        // An empty body fails with the unknown-error message.
        assertEquals("未知错误", sendRequest("https://api.example/empty", body, listener));
        // A successful call hands onSuccess a null result here.
        assertEquals("success null", sendRequest(API + "agent/sendVeryCode", codeFor("13800138000"), listener));
        assertEquals(0, TestHttp.held(app));
    }

    /**
     * Drives the app's own Request class, which runs itself through execute, and returns the first
     * thing the listener adds.
     */
    private Object sendRequest(String url, JSONObject entity, com.garneren.library.http.listener.IRequestListener listener) throws Exception {
        int before = got.size();
        Request request = new Request(url);
        request.setEntity(entity);
        request.setIRequestListener(listener);
        request.execute(app);
        Wait.until(() -> got.size() > before);
        return got.get(before);
    }

    @Test
    public void downAsynFileWritesGznbApkReportsProgressAndCanBeCancelled() throws Exception {
        byte[] data = new byte[5000];
        new Random(2).nextBytes(data);
        String url = upload(data);
        // Progress is recorded as "current/total" strings and completion as a Boolean.
        MyApplication.DownLoadObserver observer = new MyApplication.DownLoadObserver() {
            public void OnDownloading(long current, long total) {
                got.add(current + "/" + total);
            }

            public void OnFinish(boolean isSuc) {
                got.add(isSuc);
            }
        };
        app.setDownLoadObserver(observer);
        app.downAsynFile(url);
        // The file lands at gznb.apk under the external "cache" files directory.
        Wait.until(() -> got.contains(true));
        File apk = new File(app.getExternalFilesDir("cache"), "gznb.apk");
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
        // The last progress entry comes just before the final true. For a 5000-byte file it is
        // "5000/5000".
        assertEquals("5000/5000", got.get(got.size() - 2));

        // The apk path is replaced by a directory, so the write fails and the observer gets false.
        assertTrue(apk.delete() && apk.mkdir());
        app.downAsynFile(url);
        Wait.until(() -> got.contains(false));
        // an error status is a failed download, and its body is not saved
        assertTrue(apk.delete());
        app.downAsynFile(backend.baseUrl() + "/file/none.apk");
        Wait.until(() -> Collections.frequency(got, false) == 2);
        assertFalse(apk.exists());

        List<Exception> failures = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch gate = new CountDownLatch(1);
        // Holds the next download at the gate and records the exception it fails with.
        TestHttp.addInterceptor(app, chain -> {
            try {
                gate.await();
                return chain.proceed(chain.request());
            } catch (IOException | InterruptedException e) {
                failures.add(e);
                throw new IOException(e);
            }
        });
        int events = got.size();
        app.downAsynFile(url);
        // Removing the observer while the call is held cancels it. chain.proceed then fails with
        // "Canceled", and the observer hears nothing.
        app.removeDwonloadObserver();
        gate.countDown();
        Wait.until(() -> !failures.isEmpty());
        assertEquals("Canceled", failures.get(0).getMessage());
        assertEquals(events, got.size());

        // no server: the observer hears of the failure
        app.setDownLoadObserver(observer);
        backend.stop();
        app.downAsynFile(url);
        Wait.until(() -> Collections.frequency(got, false) == 3);
    }
}
