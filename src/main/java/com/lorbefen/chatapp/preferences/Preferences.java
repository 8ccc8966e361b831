package com.lorbefen.chatapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * String values in one SharedPreferences file, loaded in the constructor; setPreference changes
 * only this object until save() writes the changed keys.
 */
public class Preferences {
    private final SharedPreferences sharedPreferences;
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, String> defaults = new HashMap<String, String>();
    private final Set<String> changed = new HashSet<String>();

    public Preferences(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            // String.valueOf turns stored ints, booleans and floats into text; save() writes
            // changed keys back as strings, so such a key changes type once saved.
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** The value, else the key's default, else null. */
    public String getPreference(String key) {
        // A removed key falls back to its default, so a key with a default never reads as null.
        return values.containsKey(key) ? values.get(key) : defaults.get(key);
    }

    /** A null value removes the key. */
    public void setPreference(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // Removals are recorded too, so save() can delete them from the file.
        changed.add(key);
    }

    public void save() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only changed keys are written; the others keep whatever the file holds.
        for (String key : changed) {
            if (values.containsKey(key)) {
                editor.putString(key, values.get(key));
            } else {
                editor.remove(key);
            }
        }
        // commit() writes synchronously on the calling thread.
        editor.commit();
        changed.clear();
    }

    /**
     * Never stored; subclasses set these in their constructors.
     */
    protected void setDefault(String key, String value) {
        defaults.put(key, value);
    }
}
