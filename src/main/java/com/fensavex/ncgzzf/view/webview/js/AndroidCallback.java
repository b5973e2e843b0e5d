/*
 * Callback interface that receives a string key together with an integer event type.
 */
package com.fensavex.ncgzzf.view.webview.js;

public interface AndroidCallback {

    void callback(String key,int eventType);

}
