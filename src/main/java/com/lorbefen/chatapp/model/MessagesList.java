/*
 * Named ArrayList of messages, adding no behaviour of its own.
 */
package com.lorbefen.chatapp.model;

import java.util.ArrayList;

public class MessagesList extends ArrayList<Message> {
}
