/*
 * Keeps a ChatsList in memory and mirrors it to a JSON file in the app's files directory with
 * Gson. The constructor loads at once. load falls back to an empty list when the file is missing,
 * unreadable, empty or not valid JSON. Changes made through getCacheChats reach disk only when
 * save runs; addChat saves by itself.
 */
package com.lorbefen.chatapp.preferences;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.ChatsList;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** A chats list kept as JSON in the app's files dir. */
public class ChatsCache {
    private final File file;
    private ChatsList cacheChats;

    public ChatsCache(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
        load();
    }

    public void load() {
        // Cleared first so a failed read cannot leave the previous list in place.
        cacheChats = null;
        try (Reader reader = new FileReader(file)) {
            cacheChats = new Gson().fromJson(reader, ChatsList.class);
        } catch (IOException | JsonParseException ex) {
            // no cache yet
        }
        // Also covers Gson returning null for an empty file, which raises no exception.
        if (cacheChats == null) {
            cacheChats = new ChatsList();
        }
    }

    public void save() {
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(cacheChats, writer);
        } catch (IOException ex) {
            // Failures are only printed; the in-memory list stays as it was.
            ex.printStackTrace();
        }
    }

    /** Puts a new chat first and saves. */
    public void addChat(Chat chat) {
        // Index 0 puts the new chat at the top.
        cacheChats.add(0, chat);
        save();
    }

    public ChatsList getCacheChats() {
        return cacheChats;
    }

    public void setCacheChats(ChatsList cacheChats) {
        this.cacheChats = cacheChats;
    }
}
