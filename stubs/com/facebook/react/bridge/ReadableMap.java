// Stand-in for React Native's ReadableMap: a map of values JS passed to a native method.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /** The string under the key, or null when the key is absent. */
    String getString(String name);

    ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
