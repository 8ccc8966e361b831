/*
 * Tests the chat participants screen: listing, removing with a confirmation dialog and adding
 * through the contact picker, then checks that the chat screen picks up the new list. The chat is
 * created directly on the server. Screens are chained by building each from the intent the
 * previous one started and passing results back with receiveResult. Tiles are found with
 * NewChatTest.tile, which reads the participants grid here.
 */
package com.lorbefen.chatapp;

import static com.lorbefen.chatapp.NewChatTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.chat.ChatParticipantsActivity;
import com.lorbefen.chatapp.contacts.SelectContactsActivity;
import com.lorbefen.chatapp.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {
    private final ChatServer server = TestServer.get();

    @Before
    public void setUp() {
        server.reset();
    }

    @Test
    public void participantsAreListedRemovedAndAdded() {
        server.createUser("bob", "secret1");
        server.createUser("carol", "secret1");
        server.createUser("dave", "secret1");
        String alice = ChatsTabTest.logIn(server, "alice");
        // dave is only a contact, not a participant, so he can be added later; bob and carol start
        // in the chat with alice.
        server.call(alice, "add_contact", "username", "dave");
        server.call(alice, "new_chat", "message", "hi", "participants", "bob,carol");
        ChatServer.Chat chat = server.chats().get(0);

        // openChat from ConversationTest gives alice's chat screen for this chat id.
        ChatDetailsActivity chatScreen = ConversationTest.openChat(server, alice, chat.chatId);
        chatScreen.findViewById(R.id.actionBtnRight2).performClick();
        Intent open = shadowOf(chatScreen).getNextStartedActivity();
        ChatParticipantsActivity screen = Robolectric.buildActivity(ChatParticipantsActivity.class, open).setup().get();
        // Idles the main looper so posted work that fills the grid runs before any tile is read.
        shadowOf(Looper.getMainLooper()).idle();
        tile(screen, "alice").performClick();
        // Tapping one's own tile opens no removal dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(tile(screen, "bob"));
        tile(screen, "carol").performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove carol from chat?", confirm.getContentView().getText().toString());
        // Confirms the removal of carol.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> tile(screen, "carol") == null);
        // chat was read before the removal, so this only passes if the server changed that same
        // record.
        assertEquals("[alice, bob]", chat.participants.toString());

        // actionBtnRight2 on this screen starts the contact picker for adding people.
        screen.findViewById(R.id.actionBtnRight2).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, pick).setup().get();
        TestServer.waitFor(() -> tile(select, "dave") != null);
        tile(select, "dave").performClick();
        select.findViewById(R.id.actionBtnRight2).performClick();
        // The picker's result, with dave picked, goes back to the participants screen, which adds
        // him.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        TestServer.waitFor(() -> tile(screen, "dave") != null);
        assertEquals("[alice, bob, dave]", chat.participants.toString());

        screen.findViewById(R.id.actionBtnLeft1).performClick();
        // actionBtnLeft1 leaves with a result; passed to the chat screen, it updates that screen's
        // chat.
        shadowOf(chatScreen).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The chat's usernames, minus the current user, read "bob, dave".
        assertEquals("bob, dave", Utils.getUsernamesFromChat(ChatApp.getApp().getCurrentUser(), chatScreen.getChatDetailsFragment().getChat()));
    }
}
