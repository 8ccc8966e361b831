/*
 * Robolectric tests of the home screen's chat list, run against the in-process ChatServer that
 * TestServer hands out and that is reset before each test. Each test seeds users and chats through
 * server.call, builds HomeActivity, then polls with TestServer.waitFor until the list's laid-out
 * rows match, because loading finishes asynchronously. The tests cover listing, refreshing with
 * actionBtnLeft1, opening a chat, and deleting by long press plus the dialog's positive button.
 * They also check that the delete targets the row that was pressed and that answers arriving after
 * the screen is destroyed only show toasts.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.ChatsList;
import com.lorbefen.chatapp.preferences.ChatsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {
    /**
     * Every test starts from this shared server; the reset in setUp clears users and chats left by
     * an earlier test.
     */
    private final ChatServer server = TestServer.get();

    @Before
    public void setUp() {
        server.reset();
    }

    /** Creates the user on the server and logs the app in as that user, as LoginFragment does; returns the token. */
    static String logIn(ChatServer server, String username) {
        // The returned token becomes the app's session through TestServer.logIn, so any activity
        // built afterwards talks to the server as this user.
        String token = server.createUser(username, "secret1", "name", username.toUpperCase());
        TestServer.logIn(username, token);
        return token;
    }

    /**
     * position is an index into the children currently laid out, not an adapter position; a row
     * that isn't laid out gives a null child and the cast chain throws.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void chatsTabListsOpensAndDeletesChats() {
        // server.chats() keeps creation order, so index 0 is the one-to-one chat with bob and
        // index 1 is the group chat with carol.
        String bob = server.createUser("bob", "secret1");
        server.createUser("carol", "secret1");
        logIn(server, "alice");
        server.call(bob, "new_chat", "message", "hello alice", "participants", "alice");
        server.call(bob, "send_message", "chatId", String.valueOf(server.chats().get(0).chatId), "message", "are you there?");
        server.call(bob, "new_chat", "message", "group hi", "participants", "alice,carol");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.lstChats);
        // The list puts the most recent activity first, so the group chat is row 0 with 1 unread,
        // and the older chat is row 1 with 2 unread (hello alice, are you there?).
        TestServer.waitFor(() -> list.getChildCount() == 2);
        assertEquals("group hi", rowText(list, 0, R.id.txtLastMessage));
        assertTrue(rowText(list, 0, R.id.txtUsernames).endsWith("bob, carol"));
        assertEquals("1", rowText(list, 0, R.id.txtUnread));
        assertEquals("are you there?", rowText(list, 1, R.id.txtLastMessage));
        assertTrue(rowText(list, 1, R.id.txtUsernames).endsWith(" bob"));
        assertEquals("2", rowText(list, 1, R.id.txtUnread));

        // The new message makes chat 0 the most recent, so after the refresh it moves to row 0 and
        // row 0's last message becomes "refresh me".
        server.call(bob, "send_message", "chatId", String.valueOf(server.chats().get(0).chatId), "message", "refresh me");
        home.findViewById(R.id.actionBtnLeft1).performClick();
        TestServer.waitFor(() -> list.getChildCount() == 2 && rowText(list, 0, R.id.txtLastMessage).equals("refresh me"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The started intent carries the chat as a JSON string in the "chat" extra, and its chatId
        // must be that of chat 0, the row now on top.
        assertTrue(open.getStringExtra("chat").contains("\"chatId\":" + server.chats().get(0).chatId));

        // Row 1 is now the group chat. Deleting it only takes alice out of its participants,
        // leaving [bob, carol], while chat 0 still lists her.
        list.getChildAt(1).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> list.getChildCount() == 1);
        assertEquals("refresh me", rowText(list, 0, R.id.txtLastMessage));
        assertEquals("[bob, carol]", server.chats().get(1).participants.toString());
        assertTrue(server.chats().get(0).participants.contains("alice"));
    }

    @Test
    public void aChatDeletedWhileARefreshLandsIsTheOneRemoved() {
        String bob = server.createUser("bob", "secret1");
        server.createUser("carol", "secret1");
        logIn(server, "alice");
        server.call(bob, "new_chat", "message", "hello alice", "participants", "alice");
        server.call(bob, "new_chat", "message", "group hi", "participants", "alice,carol");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.lstChats);
        // Row 1 checked as "hello alice" makes sure both rows are in place before the press below.
        TestServer.waitFor(() -> list.getChildCount() == 2 && rowText(list, 1, R.id.txtLastMessage).equals("hello alice"));

        // a new message moves the pressed chat to the top while the delete is being confirmed
        server.call(bob, "send_message", "chatId", String.valueOf(server.chats().get(0).chatId), "message", "still there?");
        // The refresh is started before the press, so when it lands chat 0 sits at row 0 and the
        // group chat at row 1 while the dialog is still open.
        home.findViewById(R.id.actionBtnLeft1).performClick();
        list.getChildAt(1).performLongClick();
        // Confirming only after the reorder shows that the delete removes the chat that was
        // pressed, chat 0, and not whatever occupies row 1 by then.
        TestServer.waitFor(() -> rowText(list, 0, R.id.txtLastMessage).equals("still there?"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> list.getChildCount() == 1);
        assertEquals("group hi", rowText(list, 0, R.id.txtLastMessage));
        assertFalse(server.chats().get(0).participants.contains("alice"));
        // The on-disk cache in chats.json must agree with the screen and hold only chat 1.
        ChatsList cached = new ChatsCache(home, "chats.json").getCacheChats();
        assertEquals(1, cached.size());
        assertEquals(server.chats().get(1).chatId, cached.get(0).getChatId());
    }

    @Test
    public void answersArrivingAfterTheHomeScreenIsGoneCrashNothing() {
        String bob = server.createUser("bob", "secret1");
        String alice = logIn(server, "alice");
        server.call(bob, "new_chat", "message", "hello alice", "participants", "alice");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = (ListView) home.get().findViewById(R.id.lstChats);
        TestServer.waitFor(() -> list.getChildCount() == 1);

        // deleted on another device meanwhile, so this delete fails; the refresh succeeds; both land after leaving
        list.getChildAt(0).performLongClick();
        // alice leaves the chat directly on the server, so the app's delete of the same chat later
        // fails.
        server.call(alice, "delete_chat", "chatId", String.valueOf(server.chats().get(0).chatId));
        // The answers are meant to land after destroy, so the refresh click, the confirm and the
        // teardown all run while this thread holds the server object's monitor.
        synchronized (server) {
            home.get().findViewById(R.id.actionBtnLeft1).performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            home.pause().stop().destroy();
        }
        // The test passes only if the failed delete reaches the user as this toast and nothing
        // throws after the activity is gone.
        TestServer.waitFor(() -> "You are not in this chat".equals(ShadowToast.getTextOfLatestToast()));

        // a first load that fails (a session the server no longer knows) after leaving
        TestServer.logIn("alice", "stale");
        synchronized (server) {
            Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        }
        TestServer.waitFor(() -> "Not logged in".equals(ShadowToast.getTextOfLatestToast()));
    }
}
