// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter would hand
// events to JS listeners; here each event is logged and kept in EMITTED for tests to read.
package com.facebook.react.modules.core;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceEventManagerModule {

    public static class RCTDeviceEventEmitter {
        /** Every emitted event as (name, data), oldest first. */
        public static final List<Pair<String, Object>> EMITTED =
                Collections.synchronizedList(new ArrayList<Pair<String, Object>>());

        public void emit(String eventName, Object data) {
            Log.i("RCTDeviceEventEmitter", eventName + ": " + data);
            EMITTED.add(new Pair<>(eventName, data));
        }
    }
}
