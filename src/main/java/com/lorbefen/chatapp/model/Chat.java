/*
 * Chat record with Jackson annotations: an id, a subject, participants, the last message and an
 * optional message list, with unknown JSON fields skipped. getParticipants never returns null,
 * because it swaps a null field for an empty list. The messages list stays null until
 * clearMessages or addMessages creates it. addMessages puts each page in front, so feeding pages
 * from newest to oldest leaves the list oldest first.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Chat {
    private int chatId;
    private String subject;
    private UsersList participants = new UsersList();
    private Message lastMessage;
    // oldest first, as the messages screens show them; null until loaded
    private MessagesList messages;

    public Chat() {
    }

    /**
     * Replaces the list rather than emptying it, so a MessagesList fetched earlier through
     * getMessages keeps its old contents.
     */
    public void clearMessages() {
        messages = new MessagesList();
    }

    /** Adds an older page (oldest first) in front, as the messages adapter does. */
    public void addMessages(MessagesList page) {
        if (messages == null) {
            messages = new MessagesList();
        }
        // Inserting at index 0 keeps each page in order; with [c, d] held and a page [a, b], the
        // list becomes [a, b, c, d].
        messages.addAll(0, page);
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public UsersList getParticipants() {
        // A JSON null or setParticipants(null) can leave the field null; the new empty list is
        // stored, so adds through the result stay in this chat.
        if (participants == null) {
            participants = new UsersList();
        }
        return participants;
    }

    public void setParticipants(UsersList participants) {
        this.participants = participants;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public MessagesList getMessages() {
        return messages;
    }

    public void setMessages(MessagesList messages) {
        this.messages = messages;
    }
}
