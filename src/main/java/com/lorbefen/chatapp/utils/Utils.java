/*
 * Stateless static helpers used across the app. They cover email checks, birthdays and server
 * timestamps, participant lookups inside a Chat, finding a cached chat, moment likes, file names
 * from URLs, audio length and gallery scanning. They also turn a picked Uri into a readable file
 * path and copy a stream into a file. Formatters are created per call, so no formatter is shared
 * between calls or threads. Every participant lookup compares usernames with equals, so letter
 * case matters.
 */
package com.lorbefen.chatapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.ChatAppDate;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.model.MomentLike;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.model.UsersList;
import com.lorbefen.chatapp.preferences.ChatsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Utils {

    public static boolean isValidEmail(CharSequence email) {
        // Patterns.EMAIL_ADDRESS has to match the whole text, not just part of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** ChatAppDate months count from 1, Calendar months from 0. */
    public static Calendar toCalendar(ChatAppDate date) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight in the default time zone.
        c.clear();
        // A date with month 3 (March) becomes Calendar month 2.
        c.set(date.getYear(), date.getMonth() - 1, date.getDay());
        return c;
    }

    public static int getAge(ChatAppDate birthday) {
        Calendar birth = toCalendar(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One year is taken off until the birthday has been reached this year. Born 15 March 2000:
        // on 14 March 2024 the age is 23, and on 15 March it is 24.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static String formatDistance(double distance) {
        // Locale.US fixes the decimal point whatever the device language; 12.06 gives "12.1".
        return String.format(Locale.US, "%.1f", distance);
    }

    /** Server time "yyyy-MM-dd HH:mm:ss" (UTC) shown as "5 minutes ago", "Yesterday", "Jan 5" ... */
    public static String formatDate(String date) {
        if (date == null) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Server times are read as UTC and then shown relative to now at minute resolution.
        // Unparseable text is returned unchanged, and null gives "".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d = format.parse(date);
            return DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException ex) {
            return date;
        }
    }

    public static int getUnread(Chat chat, User user) {
        // The count comes from the participant entry with the given user's username; it is 0 when
        // that user is not in the chat.
        User participant = getUserFromChat(user.getUsername(), chat);
        return participant == null ? 0 : participant.getUnread();
    }

    /** The other participants' usernames, comma separated. */
    public static String getUsernamesFromChat(User me, Chat chat) {
        StringBuilder sb = new StringBuilder();
        for (User u : chat.getParticipants()) {
            // With me null, every username is listed. With participants a, b, c and me b, the
            // result is "a, c".
            if (me != null && u.getUsername().equals(me.getUsername())) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(u.getUsername());
        }
        return sb.toString();
    }

    /** The first participant other than me, or null. */
    public static User getUserFromChat(User me, Chat chat) {
        for (User u : chat.getParticipants()) {
            // With me null, the first participant is returned. The result is null when the chat
            // holds only me or no one.
            if (me == null || !u.getUsername().equals(me.getUsername())) return u;
        }
        return null;
    }

    public static User getUserFromChat(String username, Chat chat) {
        for (User u : chat.getParticipants()) {
            // Requires an exact username match; returns null when no participant has it.
            if (u.getUsername().equals(username)) return u;
        }
        return null;
    }

    /** The cached chat with exactly these participants, else a new chat (id 0) holding them. */
    public static Chat findChat(Context context, UsersList participants, String cacheFile) {
        Set<String> wanted = usernames(participants);
        for (Chat c : new ChatsCache(context, cacheFile).getCacheChats()) {
            // Comparing sets makes order and duplicates irrelevant, so participants b, a match a
            // cached chat of a, b. The first match in cache order wins.
            if (usernames(c.getParticipants()).equals(wanted)) return c;
        }
        Chat chat = new Chat();
        chat.setChatId(0);
        // The new chat's list holds the very User objects that were passed in.
        chat.getParticipants().addAll(participants);
        return chat;
    }

    private static Set<String> usernames(UsersList users) {
        Set<String> names = new HashSet<String>();
        for (User u : users) names.add(u.getUsername());
        return names;
    }

    public static boolean hasLike(Moment moment, User user) {
        // Returns false for a moment without likes or a null user.
        if (moment.getLikes() == null || user == null) return false;
        for (MomentLike like : moment.getLikes()) {
            if (user.getUsername().equals(like.getUsername())) return true;
        }
        return false;
    }

    public static boolean systemHasFeature(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static String getImageFileNameFromUrl(String url) {
        return getFileNameFromUrl(url);
    }

    public static String getAudioFileNameFromUrl(String url) {
        return getFileNameFromUrl(url);
    }

    public static String getVideoFileNameFromUrl(String url) {
        return getFileNameFromUrl(url);
    }

    private static String getFileNameFromUrl(String url) {
        if (url == null) return null;
        // Drops a query and keeps the text after the last slash: "a/b/c.jpg?x=1" gives "c.jpg". A
        // string without a slash is returned whole.
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Length in seconds, 0 when unreadable. */
    public static int getAudioLength(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds and is rounded to seconds: 2500 ms gives 3 and 2499
            // ms gives 2.
            return ms == null ? 0 : (int) Math.round(Long.parseLong(ms) / 1000.0);
        } catch (RuntimeException ex) {
            // Covers setDataSource rejecting the path as well as a duration that isn't a number.
            return 0;
        } finally {
            try {
                // Errors from release are swallowed so they cannot replace the value already being
                // returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void addImageToGallery(Context context, ImageFileWrapper image) {
        // The MIME type is given explicitly. With a null callback, completion of the scan is not
        // reported.
        MediaScannerConnection.scanFile(context, new String[]{image.getImageFile().getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    /** A file path for a picked image: the file itself, the media store's path, or a copy in the cache. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // A file Uri's path is returned without checking that it exists.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // The media store's path is used only if the file can actually be read.
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (RuntimeException ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reached when the query threw or gave no readable path. The picked content is copied into
        // a cache file named .jpg whatever it really is, and null is returned if the copy fails.
        try {
            File copy = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            copyToFile(context.getContentResolver().openInputStream(uri), copy);
            return copy.getAbsolutePath();
        } catch (IOException ex) {
            return null;
        }
    }

    static void copyToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            // The caller's input stream is closed here too, so the caller must not use it again.
            in.close();
            out.close();
        }
    }
}
