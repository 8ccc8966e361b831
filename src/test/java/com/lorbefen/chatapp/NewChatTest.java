/*
 * Drives the flow where alice picks contacts from the home screen and starts a group chat with
 * them, using Robolectric activities against the test chat server. Each screen is built from the
 * intent the previous one started, and results are handed back by hand with receiveResult. The
 * static tile helper finds a person's tile on either a contact-picking or a participants screen,
 * and ParticipantsTest reuses it.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.contacts.SelectContactsActivity;
import com.lorbefen.chatapp.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
    private final ChatServer server = TestServer.get();

    @Before
    public void setUp() {
        // Clears server state before each test, so the chat at index 0 read below is the one this
        // test creates.
        server.reset();
    }

    /** The tile showing username in the screen's contacts or participants grid, or null. */
    static View tile(BaseActivity screen, String username) {
        View contacts = screen.findViewById(R.id.friendsFreeFlowContainer);
        // Prefers the contacts grid and falls back to the participants grid, so one helper serves
        // both the picker and the participants screen; the screen must contain one of the two.
        ViewGroup grid = (ViewGroup) (contacts != null ? contacts : screen.findViewById(R.id.participantsFreeFlowContainer));
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.txtTitle);
            // Matches the tile's txtTitle text exactly, and the first match wins.
            if (title.getText().toString().equals(username)) return grid.getChildAt(i);
        }
        return null;
    }

    @Test
    public void pickedContactsGetANewChatWithTheFirstMessage() {
        server.createUser("bob", "secret1");
        server.createUser("carol", "secret1");
        server.createUser("dave", "secret1");
        String alice = ChatsTabTest.logIn(server, "alice");
        // alice gets all three as contacts, so the picker lists bob, carol and dave.
        for (String u : new String[]{"bob", "carol", "dave"}) server.call(alice, "add_contact", "username", u);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.actionBtnRight2).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        // Waits until dave's tile appears, so the grid is filled before any tile is tapped.
        TestServer.waitFor(() -> tile(select, "dave") != null);
        tile(select, "bob").performClick();
        select.findViewById(R.id.actionBtnRight1).performClick();
        // Typing "car" filters the grid; idleFor advances the main looper clock by one second so
        // work posted with a delay runs.
        select.getSearchBar().setText("car");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Filtering must hide dave and keep carol; bob, picked before the search, stays selected,
        // as the chat title later reads "bob, carol".
        TestServer.waitFor(() -> tile(select, "dave") == null && tile(select, "carol") != null);
        tile(select, "carol").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // actionBtnRight2 confirms the picks and the picker finishes with RESULT_OK.
        select.findViewById(R.id.actionBtnRight2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // Hands the picker's result back to home, which then starts the chat screen.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Intent open = shadowOf(home).getNextStartedActivity();
        ChatDetailsActivity chat = Robolectric.buildActivity(ChatDetailsActivity.class, open).setup().get();
        // The title lists the picked people without alice, the current user.
        assertEquals("bob, carol", ((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());
        ((EditText) chat.findViewById(R.id.txtMessage)).setText("hello both");
        chat.findViewById(R.id.btnSend).performClick();
        // Three conditions: the server has a chat, the list shows the one sent message, and the
        // screen's chat id equals the server's, so the screen took on the id the server gave the
        // new chat.
        TestServer.waitFor(() -> !server.chats().isEmpty() && ((ListView) chat.findViewById(R.id.lstMessages)).getAdapter().getCount() == 1
                && chat.getChatDetailsFragment().getChat().getChatId() == server.chats().get(0).chatId);
        // The sender comes first, then the picked users in order.
        assertEquals("[alice, bob, carol]", server.chats().get(0).participants.toString());
        assertEquals("hello both", server.chats().get(0).messages.get(0).message);
    }
}
