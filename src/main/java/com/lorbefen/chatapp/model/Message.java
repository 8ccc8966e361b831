/*
 * Chat message with Jackson annotations: text, attached file names, a local send status, sender
 * details and a server timestamp. Only the first entry of files counts as the message's file, and
 * the three has- checks classify it by extension. Audio is tested first, so an mp4 that ends in
 * test.mp4 is audio and never also video. setUser copies the sender's username and photo. setUser
 * and getFile carry @JsonIgnore, so Jackson treats neither as a property.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    private String message;
    private List<String> files;
    // local only: 1 sending, 2 failed, else sent
    private int status;
    private boolean mine;
    private int chatId;
    private String fromUsername;
    private String fromPhoto;
    // server time "yyyy-MM-dd HH:mm:ss" (UTC)
    private String dateCreated;

    public Message() {
    }

    @JsonIgnore
    public String getFile() {
        // Null for a null or empty list; entries after the first are ignored here.
        return files == null || files.isEmpty() ? null : files.get(0);
    }

    // By the file's extension; .mp4 is a video except ChatInput's recording "test.mp4" (kept as the stored name's end).
    public boolean hasImage() {
        return hasExtension("jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public boolean hasAudio() {
        String file = getFile();
        // Checked before the extension list because mp4 is also a video extension; voice_test.mp4
        // counts as audio, clip.mp4 does not.
        return file != null && (file.toLowerCase(Locale.US).endsWith("test.mp4")
                || hasExtension("m4a", "aac", "amr", "3ga", "mp3", "wav", "ogg"));
    }

    public boolean hasVideo() {
        // Negating hasAudio keeps audio and video exclusive, so clip.mp4 is video but
        // voice_test.mp4 is not.
        return !hasAudio() && hasExtension("mp4", "3gp", "webm", "mkv", "mov");
    }

    private boolean hasExtension(String... extensions) {
        String file = getFile();
        // A name with no dot has no extension and matches nothing.
        if (file == null || file.lastIndexOf('.') < 0) {
            return false;
        }
        // Takes the text after the last dot, lower-cased with Locale.US so PHOTO.JPG matches jpg
        // on any device locale; archive.tar.gz yields gz.
        return Arrays.asList(extensions).contains(file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    @JsonIgnore
    public void setUser(User user) {
        // user must not be null; the message's other fields are left unchanged.
        fromUsername = user.getUsername();
        fromPhoto = user.getProfPhoto();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getFromPhoto() {
        return fromPhoto;
    }

    public void setFromPhoto(String fromPhoto) {
        this.fromPhoto = fromPhoto;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
