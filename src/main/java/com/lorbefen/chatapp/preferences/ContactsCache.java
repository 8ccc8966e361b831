/*
 * Holds a UsersList in memory and persists it as JSON, with Gson, in a named file of the app's
 * files directory. Construction loads it, and a missing, unreadable, empty or malformed file
 * yields an empty list. Edits through getCacheContacts are written only by save. delete removes
 * the file and resets the list to empty.
 */
package com.lorbefen.chatapp.preferences;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorbefen.chatapp.model.UsersList;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** A users list kept as JSON in the app's files dir. */
public class ContactsCache {
    private final File file;
    private UsersList cacheContacts;

    public ContactsCache(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
        load();
    }

    public void load() {
        // Reset first so a failed read falls through to a fresh empty list rather than the old
        // one.
        cacheContacts = null;
        try (Reader reader = new FileReader(file)) {
            cacheContacts = new Gson().fromJson(reader, UsersList.class);
        } catch (IOException | JsonParseException ex) {
            // no cache yet
        }
        if (cacheContacts == null) {
            cacheContacts = new UsersList();
        }
    }

    public void save() {
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(cacheContacts, writer);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void delete() {
        // The boolean result of File.delete is ignored; the list is reset either way, and a later
        // save writes the file again.
        file.delete();
        cacheContacts = new UsersList();
    }

    public UsersList getCacheContacts() {
        return cacheContacts;
    }

    public void setCacheContacts(UsersList cacheContacts) {
        this.cacheContacts = cacheContacts;
    }
}
