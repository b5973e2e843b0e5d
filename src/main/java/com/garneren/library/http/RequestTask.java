package com.garneren.library.http;

/**
 * The task handed to IRequestListener.bindData. MyApplication runs requests on OkHttp calls and
 * passes null.
 */
public class RequestTask {
}
