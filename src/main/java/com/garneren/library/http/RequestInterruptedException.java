package com.garneren.library.http;

/**
 * A request that ended without a usable result: network failure, server error or cancellation.
 */
public class RequestInterruptedException extends Exception {
    public RequestInterruptedException(String message) {
        super(message);
    }
}
