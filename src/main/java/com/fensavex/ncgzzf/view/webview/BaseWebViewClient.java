/*
 * Decides how the WebView handles each URL it is about to load, based on the scheme that Protocol
 * parses from it. Tel links open the dialer, http and https fall back to the WebViewClient
 * default, and any other scheme, an unmatched URL or an unparseable URL returns true, so the
 * WebView does not load it.
 */
package com.fensavex.ncgzzf.view.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensavex.ncgzzf.view.webview.protocol.Protocol;

import java.net.ProtocolException;

public abstract class BaseWebViewClient extends WebViewClient {


    private ICall iCall;

    private WebView target;




    public BaseWebViewClient() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts as true, so only the http and https branches can let the WebView load the page
        // itself.
        boolean override =true;
        try {

            Protocol protocol = Protocol.getInstance(url);
            if (protocol.getScheme() == null) {
                return override;
            }
            if(protocol.getScheme().equals(Protocol.TEL)){
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                // The tel URL was rewritten to http during parsing, so for "tel:123" the authority
                // is "123" and the dialer receives "tel:123".
                phoneIntent.setData(Uri.parse("tel:" + protocol.getAuthority()));
                view.getContext().startActivity(phoneIntent);
            }else if(protocol.getScheme().equals(Protocol.HTTP)){
                override = super.shouldOverrideUrlLoading(view,url);
            }else if(protocol.getScheme().equals(Protocol.HTTPS)){
                override = super.shouldOverrideUrlLoading(view,url);
            }else if(protocol.getScheme().equals(Protocol.SCRIPT)){

            }else if(protocol.getScheme().equals(Protocol.JS_CALL)){

            }

        } catch (ProtocolException e) {
            // urls that cannot be parsed are not loaded
        }
        return override;
    }

}
