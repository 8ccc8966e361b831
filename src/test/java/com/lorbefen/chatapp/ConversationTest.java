/*
 * Tests the chat screen over a 60-message chat. It shows the last 50 and clears alice's unread
 * count, loads the older 10 when scrolled to the top, and reports typing and then stops. It
 * ignores a whitespace-only send, adds an emoticon at the cursor and sends. openChat and lastText
 * are package-visible statics for use by other tests.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * The server is fetched when the test instance is built; setUp still resets it before every
     * test.
     */
    private final ChatServer server = TestServer.get();

    @Before
    public void setUp() {
        server.reset();
    }

    /** The chat screen as ChatsFragment opens it: the chat's JSON (as the server lists it) in the "chat" extra. */
    static ChatDetailsActivity openChat(ChatServer server, String token, int chatId) {
        // get_chat's answer is parsed and only its "chat" object is serialised back into the
        // extra.
        String chat = new Gson().fromJson(server.call(token, "get_chat", "chatId", String.valueOf(chatId)), JsonObject.class).get("chat").toString();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user tapped the chat to open it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatDetailsActivity.class).putExtra("chat", chat);
        return Robolectric.buildActivity(ChatDetailsActivity.class, i).setup().get();
    }

    static String lastText(ListView list) {
        // Reads the adapter's last item as a Message; an empty adapter would ask for position -1.
        return ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMessage();
    }

    @Test
    public void conversationPagesReadsTypesAndSends() {
        String bob = server.createUser("bob", "secret1");
        String alice = ChatsTabTest.logIn(server, "alice");
        server.call(bob, "new_chat", "message", "m1", "participants", "alice");
        ChatServer.Chat chat = server.chats().get(0);
        // new_chat sent m1 and the loop sends m2..m60, so the chat holds 60 messages in order.
        for (int n = 2; n <= 60; n++) server.call(bob, "send_message", "chatId", "" + chat.chatId, "message", "m" + n);

        ChatDetailsActivity screen = openChat(server, alice, chat.chatId);
        ListView list = (ListView) screen.findViewById(R.id.lstMessages);
        // 50 rows is one page; alice's unread count reaching 0 shows that opening the chat marks
        // it read.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 50 && chat.unread.get("alice") == 0);
        assertEquals("m60", lastText(list));
        // Selecting row 0 brings the top of the list into view, which must load the 10 older
        // messages before m11.
        list.setSelection(0);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 60);
        assertEquals("m1", ((Message) list.getAdapter().getItem(0)).getMessage());

        EditText input = (EditText) screen.findViewById(R.id.txtMessage);
        // Spaces alone still report alice as typing; five seconds of main-looper time later the
        // typing set must be empty again.
        input.setText("   ");
        TestServer.waitFor(() -> chat.typing.contains("alice"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestServer.waitFor(() -> chat.typing.isEmpty());
        screen.findViewById(R.id.btnSend).performClick();
        // The count stays 60, so a message of only spaces is not sent.
        assertEquals(60, list.getAdapter().getCount());

        input.setText("hi bob ");
        // The cursor goes to the end so the emoticon is inserted after "hi bob ".
        input.setSelection(input.length());
        screen.findViewById(R.id.btnMore).performClick();
        screen.findViewById(R.id.btnEmoticon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView emoticons = (GridView) screen.findViewById(R.id.gridEmoticons);
        emoticons.getChildAt(0).findViewById(R.id.btnEmoticon).performClick();
        screen.findViewById(R.id.btnSend).performClick();
        // With 61 messages on the server the list holds 50 again, so after sending it is reloaded
        // to the latest page.
        TestServer.waitFor(() -> chat.messages.size() == 61 && list.getAdapter().getCount() == 50);
        // "hi bob " plus the first emoticon's code gives "hi bob [smiley01]".
        assertEquals("hi bob [smiley01]", chat.messages.get(60).message);
        assertEquals("hi bob [smiley01]", lastText(list));
        assertEquals("", input.getText().toString());
        String bobsChats = server.call(bob, "chats", "page", "1", "pageSize", "50");
        // bob's chat list must show the new text and one unread message for him.
        assertTrue(bobsChats, bobsChats.contains("\"message\":\"hi bob [smiley01]\"") && bobsChats.contains("\"unread\":1"));
    }
}
