package com.fensavex.ncgzzf.testing;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.TestHttp;
import com.fensavex.ncgzzf.model.UserEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import backend.Backend;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the working replacement of the app's HTTP backend on 127.0.0.1 and sends every request of
 * MyApplication's OkHttp client there, keeping path, query, method and body (the hosts in the app are placeholders).
 */
public class TestBackend {

    /** A fresh backend (seed state) with the running application pointed at it; stop it after the test. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        pointAppAt(MyApplication.getInstance(), backend.start());
        return backend;
    }

    public static void pointAppAt(MyApplication app, final int port) {
        TestHttp.addInterceptor(app, new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        });
    }

    /** Posts JSON straight to the backend replacement under /api/app/, not through the app. */
    public static JsonObject post(Backend backend, String api, String json) throws IOException {
        Request request = new Request.Builder().url(backend.baseUrl() + "/api/app/" + api)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Logs the agent in on the backend, as another device would, and makes it the app's user. */
    public static UserEntity logIn(Backend backend, String phone) throws IOException {
        post(backend, "agent/sendverycode", "{\"phone\":\"" + phone + "\",\"type\":1}");
        JsonObject reply = post(backend, "agent/login",
                "{\"phone\":\"" + phone + "\",\"veryCode\":\"" + backend.lastCode(phone) + "\"}");
        return MyApplication.getInstance().userEntity = new Gson().fromJson(reply.get("data"), UserEntity.class);
    }
}
