package com.fensavex.ncgzzf.view.webview;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class UrlUtils {

    /**
     * Splits a raw query ("a=1&b=x%20y") into decoded names and values, alternating:
     * [a, 1, b, x y]. A name without "=" gets an empty value; a null or empty query gives an empty list.
     */
    public static List<String> queryStringToNamesAndValues(String query) {
        List<String> result = new ArrayList<>();
        if (query == null || query.length() == 0) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            result.add(decode(eq < 0 ? pair : pair.substring(0, eq)));
            result.add(decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
