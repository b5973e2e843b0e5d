/*
 * Stores, reads and removes single values in one private preferences file. The typed put or get is
 * chosen by the runtime class of the value being stored, or of the default when reading. Each call
 * opens the file by name. Writes go through apply(), so the change is visible in memory at once
 * and reaches disk later.
 */
package com.garneren.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in one preferences file, typed by the class of the value (or of the default when
 * reading): String, Integer, Boolean, Float, Long. Other objects are stored as their toString().
 */
public class SharedPreferencesUtil {
    /**
     * The tests read this same file name directly to check what was saved.
     */
    public static final String FILE_NAME = "share_data";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setSharedPreference(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Anything not listed above, null included, is stored through String.valueOf, so null
            // becomes the text "null" and a Double comes back only as a string.
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }

    public static Object getSharedPreference(Context context, String key, Object defaultObject) {
        SharedPreferences sp = getPreferences(context);
        // The default's class picks the getter. If a key was stored with another type, the typed
        // getter throws ClassCastException instead of returning the default.
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default, or a default of any unlisted class, reads the key as a String, falling
        // back to the default's toString or null.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    public static void removeSharedPreference(Context context, String key) {
        // Removal is also applied asynchronously, like the writes above.
        getPreferences(context).edit().remove(key).apply();
    }
}
