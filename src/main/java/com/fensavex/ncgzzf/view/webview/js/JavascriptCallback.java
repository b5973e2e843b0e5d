/*
 * Callback interface that receives a single string value.
 */
package com.fensavex.ncgzzf.view.webview.js;

public interface JavascriptCallback {

    void onReceiveValue(String value);
}
