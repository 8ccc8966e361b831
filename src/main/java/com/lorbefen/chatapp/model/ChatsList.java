/*
 * ArrayList of chats with a linear lookup by id and an unread total for one user across every
 * chat.
 */
package com.lorbefen.chatapp.model;

import java.util.ArrayList;

public class ChatsList extends ArrayList<Chat> {

    /**
     * Returns the first chat with that id, or null when none matches.
     */
    public Chat findChat(int chatId) {
        for (Chat chat : this) {
            if (chat.getChatId() == chatId) {
                return chat;
            }
        }
        return null;
    }

    /** The unread messages of me over all chats. */
    public int countUnread(User me) {
        // Sums unread over every participant entry whose username equals me's; with me holding 3
        // unread in one chat and 2 in another, the result is 5.
        int count = 0;
        for (Chat chat : this) {
            for (User u : chat.getParticipants()) {
                if (u.getUsername() != null && u.getUsername().equals(me.getUsername())) {
                    count += u.getUnread();
                }
            }
        }
        return count;
    }
}
