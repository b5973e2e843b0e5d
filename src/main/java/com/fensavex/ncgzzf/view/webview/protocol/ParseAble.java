/*
 * Interface for objects that fill their own fields from a URL string, failing with
 * ProtocolException.
 */
package com.fensavex.ncgzzf.view.webview.protocol;

import java.net.ProtocolException;

public interface ParseAble {

    void parse(String url) throws ProtocolException;

}
