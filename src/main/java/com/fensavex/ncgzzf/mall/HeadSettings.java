package com.fensavex.ncgzzf.mall;

/**
 * Value of the page's "header" message, read from its JSON: {"text":"title","url":"back url","finish":false}.
 */
public class HeadSettings {

    private String text;

    private String url;

    private boolean finish;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFinish() {
        return finish;
    }
}
