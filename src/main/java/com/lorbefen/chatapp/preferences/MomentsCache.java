/*
 * Holds the moments list in memory and persists it with Gson to a fixed JSON file in the app's
 * files directory. Unlike the chat and contacts caches, loading happens only in the constructor,
 * with no later reload. A missing, unreadable, empty or malformed file gives an empty list.
 * Changes through getCacheMoments reach disk only on save, and delete resets both the file and the
 * list.
 */
package com.lorbefen.chatapp.preferences;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorbefen.chatapp.model.MomentsList;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** The moments list kept as JSON ("moments.json") in the app's files dir. */
public class MomentsCache {
    private final File file;
    private MomentsList cacheMoments;

    public MomentsCache(Context context) {
        file = new File(context.getFilesDir(), "moments.json");
        try (Reader reader = new FileReader(file)) {
            cacheMoments = new Gson().fromJson(reader, MomentsList.class);
        } catch (IOException | JsonParseException ex) {
            // no cache yet
        }
        // Also covers Gson returning null for an empty file, which throws nothing.
        if (cacheMoments == null) {
            cacheMoments = new MomentsList();
        }
    }

    public void save() {
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(cacheMoments, writer);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void delete() {
        // The result of File.delete is ignored; the list is emptied regardless.
        file.delete();
        cacheMoments = new MomentsList();
    }

    public MomentsList getCacheMoments() {
        return cacheMoments;
    }

    public void setCacheMoments(MomentsList cacheMoments) {
        this.cacheMoments = cacheMoments;
    }
}
