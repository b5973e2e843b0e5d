package com.fensavex.ncgzzf.view.webview.protocol;

import com.fensavex.ncgzzf.view.webview.UrlUtils;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Protocol implements ParseAble {

    public static final String JS_CALL = "js-call";

    public static final String MALL_JB = "wvjbscheme";

    public static final String HTTP = "http";

    public static final String HTTPS = "https";

    public static final String TEL = "tel";

    public static final String SCRIPT = "script";

    private String scheme;

    private String path;

    private Map<String,String> params;

    private String authority;

    private String url;

    public static Protocol getInstance(String url) throws  ProtocolException{
        Protocol data = null;
        try {
            data = new Protocol();
            data.parse(url);
        }catch (Exception e) {
            // A null url makes parse throw NullPointerException, which is converted here as well,
            // so callers only ever see ProtocolException, and it has an empty message.
            throw new ProtocolException("");
        }
        return data;
    }


    @Override
    public void parse(String url) throws ProtocolException {

        // No URL can start with two of these prefixes, so at most one setScheme call runs; a URL
        // matching none of them keeps a null scheme.
        if(url.startsWith("https://")){
            setScheme(HTTPS);
        }

        if(url.startsWith("script://")){
            setScheme(SCRIPT);
        }

        if(url.startsWith("http://")){
            setScheme(HTTP);
        }

        if(url.startsWith("tel://") || url.startsWith("tel:")){
            setScheme(TEL);
        }

        if(url.startsWith("wvjbscheme://")){
            setScheme(MALL_JB);
        }

        if(url.startsWith("js-call://")){
            setScheme(JS_CALL);
        }

        setUrl(url);
        // custom schemes are rewritten to http so java.net.URL can parse them
        String urlTemp = url.replace("script://","http://").replace("tel://","http://").replace("tel:","http://").replace("wvjbscheme://","http://").replace("js-call://","http://");
        try {

            URL urlInter = new URL(urlTemp);
            Map<String,String> params =  new HashMap<>() ;
            List<String> temp = UrlUtils.queryStringToNamesAndValues(urlInter.getQuery());

            // The list has to alternate names and values, so an odd length is rejected.
            if(temp.size()%2!=0){
                throw  new ProtocolException("");
            }
            // Pairs are read from indices i and i+1, so a list [a, 1, b, 2] gives {a=1, b=2}; a
            // repeated name keeps its last value because HashMap.put overwrites.
            for(int i=0;i<temp.size()-1;i+=2){
                params.put(temp.get(i),temp.get(i+1));
            }
            this.params = params;

            this.path = urlInter.getPath();
            // For an http or https URL this is the host-and-port part; for a rewritten tel URL it
            // is the number.
            setAuthority(urlInter.getAuthority());

        }catch (MalformedURLException e){
            throw new ProtocolException("");
        }catch (IndexOutOfBoundsException e){
            // An IndexOutOfBoundsException raised while the parameters are built is reported with
            // its own message.
            throw new ProtocolException("path lossed");
        }

    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getAuthority() {
        return authority;
    }
}
