// Stand-in for React Native's ReadableNativeMap: here backed by a plain Java map (nested Maps
// are read back as ReadableNativeMaps), so tests can build what JS would pass.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {
    private final Map<String, Object> mValues;

    public ReadableNativeMap(Map<String, ?> values) {
        mValues = new HashMap<>(values);
    }

    @Override
    public String getString(String name) {
        return (String) mValues.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ReadableMap getMap(String name) {
        Object value = mValues.get(name);
        if (value instanceof Map) {
            return new ReadableNativeMap((Map<String, ?>) value);
        }
        return (ReadableMap) value;
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            Object value = entry.getValue();
            copy.put(entry.getKey(), value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
        }
        return copy;
    }
}
