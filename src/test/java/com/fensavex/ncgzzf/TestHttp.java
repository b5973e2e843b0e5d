package com.fensavex.ncgzzf;

import okhttp3.Interceptor;

/** Test access to MyApplication's package-private OkHttp client: adds an interceptor to it. */
public class TestHttp {
    public static void addInterceptor(MyApplication app, Interceptor interceptor) {
        app.client = app.client.newBuilder().addInterceptor(interceptor).build();
    }
}
