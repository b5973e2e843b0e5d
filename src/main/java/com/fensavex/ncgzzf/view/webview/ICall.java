/*
 * Abstract callback that is handed a parsed Protocol to act on.
 */
package com.fensavex.ncgzzf.view.webview;

import com.fensavex.ncgzzf.view.webview.protocol.Protocol;

public abstract class ICall {

    public abstract void call(Protocol data);

}
