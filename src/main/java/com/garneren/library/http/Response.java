/*
 * Wraps an OkHttp response and exposes its status code, body text, body stream and content length,
 * catching read errors so callers receive null or 0 instead of an exception. It also carries an
 * exception set by the caller.
 */
package com.garneren.library.http;

import java.io.IOException;
import java.io.InputStream;

public class Response {
    okhttp3.Response response;
    private Exception exception;

    public Response(okhttp3.Response response) throws IOException {
        this.response = response;
    }

    public int getResponseCode() {
        return response.code();
    }

    public String getEntity() {
        String result = null;
        try {
            // An OkHttp body can be read once, so use either this or getStream on a response.
            result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public InputStream getStream() {

        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public long getContentLength() {
        long count = 0;
        try {
            // OkHttp reports -1 when the length is unknown; 0 is returned if reading throws.
            count = response.body().contentLength();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public static class ResponseCodeCenter {
        public static final String[] RELOGIN_CODE = {"1017", "1018", "1019"};
    }
}
