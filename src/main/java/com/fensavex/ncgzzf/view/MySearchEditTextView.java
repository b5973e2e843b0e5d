/*
 * Keeps one JSON array of strings per key in a private preferences file and reads it again on
 * every use instead of caching it. saveData moves the text to the front, drops repeats, trims the
 * list to MAX_COUNT and writes it back. loadHistory rebuilds the dropdown adapter from the stored
 * array on construction, on each key change and after each save.
 */
package com.fensavex.ncgzzf.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Input that remembers what was entered, per key (newest first, no repeats), and offers it as
 * suggestions while typing.
 */
public class MySearchEditTextView extends AutoCompleteTextView {

    private static final String PREFS_NAME = "search_history";
    private static final int MAX_COUNT = 10;

    /**
     * Each key has its own list, so setKey swaps the suggestions shown.
     */
    private String key = "default";

    public MySearchEditTextView(Context context) {
        super(context);
        loadHistory();
    }

    public MySearchEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadHistory();
    }

    public void setKey(String key) {
        this.key = key;
        loadHistory();
    }

    /**
     * The most recently saved entry, or "" when none.
     */
    public String getFirst() {
        List<String> history = readHistory();
        return history.isEmpty() ? "" : history.get(0);
    }

    public void saveData(String text) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        List<String> history = readHistory();
        // remove matches by equals, so an exact repeat moves to the front instead of appearing
        // twice. "a" and "a " stay separate entries.
        history.remove(text);
        history.add(0, text);
        JSONArray array = new JSONArray();
        // With ten entries saved, a new entry becomes first and the oldest is dropped.
        for (int i = 0; i < history.size() && i < MAX_COUNT; i++) {
            array.put(history.get(i));
        }
        prefs().edit().putString(key, array.toString()).apply();
        loadHistory();
    }

    private List<String> readHistory() {
        List<String> history = new ArrayList<>();
        try {
            // A key that was never saved reads as "[]" and gives an empty list.
            JSONArray array = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (JSONException e) {
            // unreadable history counts as empty
        }
        return history;
    }

    private void loadHistory() {
        // Threshold 1 offers suggestions from the first typed character.
        setThreshold(1);
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, readHistory()));
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
