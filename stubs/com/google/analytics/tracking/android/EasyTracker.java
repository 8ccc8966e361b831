// Stands in for Google Analytics v3's EasyTracker: keeps the set fields and logs each hit instead of sending it.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;
    private final Map<String, String> fields = new HashMap<String, String>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        // Only logs; the real EasyTracker dispatches hits.
        Log.i("EasyTracker", "hit " + hit);
    }
}
