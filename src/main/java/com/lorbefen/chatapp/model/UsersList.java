/*
 * ArrayList of users with lookup and removal by exact username match; entries with a null username
 * never match.
 */
package com.lorbefen.chatapp.model;

import java.util.ArrayList;

public class UsersList extends ArrayList<User> {

    public boolean hasUser(User user) {
        // A null user counts as absent.
        return user != null && hasUser(user.getUsername());
    }

    public boolean hasUser(String username) {
        return positionOf(username) >= 0;
    }

    /**
     * Removes only the first match; returns false and leaves the list unchanged when none matches.
     */
    public boolean remove(String username) {
        int i = positionOf(username);
        if (i < 0) {
            return false;
        }
        // An int argument picks ArrayList's remove-by-index overload, not remove(Object).
        remove(i);
        return true;
    }

    private int positionOf(String username) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getUsername() != null && get(i).getUsername().equals(username)) {
                return i;
            }
        }
        return -1;
    }
}
