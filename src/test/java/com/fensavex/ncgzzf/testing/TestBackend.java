package com.fensavex.ncgzzf.testing;

import com.fensavex.ncgzzf.MyApplication;
import com.fensavex.ncgzzf.TestHttp;

import java.io.IOException;

import backend.Backend;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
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
}
