package com.garneren.library.http.listener;

import com.garneren.library.http.RequestInterruptedException;
import com.garneren.library.http.RequestTask;
import com.garneren.library.http.Response;

/**
 * Receives one request's outcome: bindData turns the response into a result off the main thread,
 * then onSuccess or onFilure is called with it.
 */
public interface IRequestListener {
    Object bindData(RequestTask task, Response response) throws RequestInterruptedException;

    void onProgressUpdate(int totalSize, int currentSize);

    void onSuccess(Object result);

    void onFilure(Exception e);
}
