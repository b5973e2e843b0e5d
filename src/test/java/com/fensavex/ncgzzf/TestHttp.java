package com.fensavex.ncgzzf;

import okhttp3.Interceptor;

/** Test access to MyApplication's package-private OkHttp client: adds an interceptor to it. */
public class TestHttp {
    public static void addInterceptor(MyApplication app, Interceptor interceptor) {
        app.client = app.client.newBuilder().addInterceptor(interceptor).build();
    }

    /** True when no call of the app's client is running: their callbacks have returned. */
    public static boolean idle(MyApplication app) {
        return app.client.dispatcher().runningCallsCount() == 0;
    }

    /** Requests the app still holds for cancelling. */
    public static int held(MyApplication app) {
        return app.callMap.size();
    }
}
