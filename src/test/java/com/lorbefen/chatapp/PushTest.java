/*
 * Tests how the app handles push messages: sending its registered push id, posting notifications
 * whose content intents open the right screens, updating an open chat, and honouring the alert and
 * sound settings. Each push is a cloud messaging receive broadcast that push builds from key and
 * value pairs and delivers by idling the main looper. Notifications are then found by their text
 * through the shadow notification manager. setUp makes ann the logged-in user and bob the sender.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;

import com.google.gson.JsonParser;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.club.ClubDiscussionCommentsActivity;
import com.lorbefen.chatapp.club.ClubProfileActivity;
import com.lorbefen.chatapp.home.ChatsFragment;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ChatServer server;
    private String ann, bob;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
        ann = server.createUser("ann", "pw1");
        bob = server.createUser("bob", "pw1");
        // ann is logged in, so pushes are shown to her.
        TestServer.logIn("ann", ann);
        // no chat, moments or club screen in front (screens of earlier tests in this JVM stay registered)
        ChatDetailsActivity.setForegroundChat(null);
        UserMomentsActivity.setForegroundUserMoments(null);
        ClubDiscussionCommentsActivity.setForegroundClubDiscussionComments(null);
        ClubProfileActivity.setForegroundClubProfile(null);
        ChatsFragment.setActiveChatsFragment(null);
    }

    @Test
    public void homeSendsTheRegisteredPushIdToTheServer() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Building home sends the push id, which the server stores under endroidGcmId.
        TestServer.waitFor(() -> server.user("ann").get("endroidGcmId") != null);
        // The id must be 32 lowercase hex characters.
        assertTrue(server.user("ann").get("endroidGcmId").toString().matches("[0-9a-f]{32}"));
    }

    @Test
    public void pushesPostNotificationsThatOpenTheirScreens() {
        // The "message" object from the new_chat reply is passed in the push as JSON text.
        String message = JsonParser.parseString(server.call(bob, "new_chat", "message", "hi", "participants", "ann"))
                .getAsJsonObject().get("message").toString();
        // The reset in setUp makes this chat the only one.
        int chatId = server.chats().get(0).chatId;

        push("title", "NEW_MESSAGE", "from_username", "bob", "message", message);
        // The NEW_MESSAGE push posts "From bob: hi"; building the chat screen from its content
        // intent loads that chat with its one message.
        ChatDetailsActivity chat = Robolectric.buildActivity(ChatDetailsActivity.class, opens("From bob: hi")).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.lstMessages);
        TestServer.waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals(chatId, chat.getChatDetailsFragment().getChat().getChatId());

        push("title", "MOMENT_COMMENT", "from_username", "bob", "moment_id", "8", "message", "Nice");
        Intent open = opens("bob commented your moment: Nice");
        assertEquals(UserMomentsActivity.class.getName(), open.getComponent().getClassName());
        // The moment id arrives as the string "8" and is passed on as an int extra.
        assertEquals(8, open.getIntExtra("momentId", 0));

        push("title", "NEW_CLUB_MESSAGE", "from_username", "bob", "message", message);
        // A club message uses the same text format as a chat message but opens the club discussion
        // screen.
        assertEquals(ClubDiscussionCommentsActivity.class.getName(), opens("From bob: hi").getComponent().getClassName());
        push("title", "INVITE_CLUB_REQUEST", "club_id", "5", "message", "bob asks to join Hikers");
        open = opens("bob asks to join Hikers");
        assertEquals(ClubProfileActivity.class.getName(), open.getComponent().getClassName());
        // A club join request opens the club profile with clubId 5.
        assertEquals(5, open.getIntExtra("clubId", 0));

        server.call(ann, "post_moment", "description", "Sunset", "file", "s.jpg", "latitude", "1", "longitude", "1");
        push("title", "MOMENT_LIKE", "from_username", "bob", "moment_id", "" + server.moments().get(0).momentId);
        // A like on ann's own moment opens the moments screen, which shows that moment in a
        // dialog.
        Robolectric.buildActivity(UserMomentsActivity.class, opens("bob likes your moment")).setup();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null // the moment's dialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtDescription) instanceof TextView
                && "Sunset".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDescription)).getText().toString()));

        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.kvAlerts).performClick(); // alerts off
        // Earlier notifications are cleared, so the count of zero below shows that the push after
        // alerts were turned off posted nothing.
        manager().cancelAll();
        push("title", "INVITE_CLUB_APPROVE", "club_id", "5", "message", "You joined Hikers");
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void openChatReloadsOnNewMessageAndShowsTyping() {
        server.call(bob, "new_chat", "message", "hi", "participants", "ann");
        int chatId = server.chats().get(0).chatId;
        // The chat JSON from get_chat is what the chat screen reads from its "chat" extra.
        String chat = JsonParser.parseString(server.call(ann, "get_chat", "chatId", "" + chatId)).getAsJsonObject().get("chat").toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatDetailsActivity.class).putExtra("chat", chat);
        ChatDetailsActivity screen = Robolectric.buildActivity(ChatDetailsActivity.class, intent).setup().get();
        ListView messages = (ListView) screen.findViewById(R.id.lstMessages);
        TestServer.waitFor(() -> messages.getAdapter().getCount() == 1);

        String message = JsonParser.parseString(server.call(bob, "send_message", "chatId", "" + chatId, "message", "how are you?"))
                .getAsJsonObject().get("message").toString();
        push("title", "NEW_MESSAGE", "from_username", "bob", "message", message);
        // With this chat open, the new message push reloads its list to two entries.
        TestServer.waitFor(() -> messages.getAdapter().getCount() == 2);
        // No notification is posted for the chat already on screen.
        assertEquals(0, shadowOf(manager()).size());

        TextView typing = (TextView) screen.findViewById(R.id.txtTypingUsers);
        push("title", "START_TYPING", "from_username", "bob", "chat_id", "" + chatId);
        // Typing pushes for this chat id set and then clear the typing line.
        assertTrue(typing.getText().toString().endsWith("bob is typing..."));
        push("title", "STOP_TYPING", "from_username", "bob", "chat_id", "" + chatId);
        assertEquals("", typing.getText().toString());
    }

    @Test
    public void pushAfterSoundIsTurnedOffPlaysNone() {
        push("title", "INVITE_CLUB_REQUEST", "club_id", "5", "message", "bob asks to join Hikers");
        // With default settings the notification has a sound.
        assertNotNull(notification("bob asks to join Hikers").sound);
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.kvSound).performClick(); // sound off
        // Club id and text differ from the first push, so notification() finds this one.
        push("title", "INVITE_CLUB_REQUEST", "club_id", "6", "message", "bob asks to join Cyclists");
        assertNull(notification("bob asks to join Cyclists").sound);
    }

    private static void push(String... extras) {
        // A cloud messaging receive intent with the app's package as its category.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.guiang.chatapp.indonesia");
        // Extras come as key, value pairs, e.g. "club_id", "5" becomes one extra; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        // Idling the main looper lets the receiver run and post any notification before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the posted notification with this text opens. */
    private static Intent opens(String text) {
        // getSavedIntent reads the intent the PendingIntent would start, without starting it.
        return shadowOf(notification(text).contentIntent).getSavedIntent();
    }

    /** The posted notification with this text. */
    private static Notification notification(String text) {
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            // The text must match exactly; the first matching notification is returned.
            if (text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return n;
            }
        }
        // Fails the test and names the text that was not found.
        throw new AssertionError("No notification " + text);
    }

    private static NotificationManager manager() {
        // The shadow of this service records every posted notification.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
