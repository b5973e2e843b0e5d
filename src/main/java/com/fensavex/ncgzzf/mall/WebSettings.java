package com.fensavex.ncgzzf.mall;

/**
 * One message from the page: the handler key it names and the value it carries.
 */
public class WebSettings<T> {

    private String key;

    private T value;

    public WebSettings(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
