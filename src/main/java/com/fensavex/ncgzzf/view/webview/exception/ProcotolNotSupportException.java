/*
 * Checked exception for unsupported protocols; each constructor only passes its message and cause
 * on to Exception.
 */
package com.fensavex.ncgzzf.view.webview.exception;

public class ProcotolNotSupportException extends Exception {


    public ProcotolNotSupportException() {
        super();
    }

    public ProcotolNotSupportException(String message) {
        super(message);
    }

    public ProcotolNotSupportException(String message, Throwable cause) {
        super(message, cause);
    }

}
