/*
 * Robolectric tests of club discussions, driven through the real screens against the shared test
 * server. The flow is: the owner adds a topic through ClubAddDiscussionDialog, a member sees it,
 * is refused deletion and posts a comment, and then the owner deletes it. The app's session is
 * switched with logIn between steps, while activities built earlier stay alive and are reused.
 * Helpers idle the main looper before reading views, and waitFor polls until server state and the
 * lists agree.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.club.ClubAddDiscussionDialog;
import com.lorbefen.chatapp.club.ClubDiscussionCommentsActivity;
import com.lorbefen.chatapp.club.ClubDiscussionsActivity;
import com.lorbefen.chatapp.club.ClubProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ClubDiscussionsTest {
    private ChatServer server;
    /**
     * Caches each username's token so a second logIn for the same name reuses that account instead
     * of creating it again.
     */
    private final Map<String, String> tokens = new HashMap<>();

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void ownerAddsAndDeletesDiscussionsMembersComment() {
        String bob = logIn("bob");
        server.call(bob, "add_club", "name", "Hiking", "description", "Walks", "latitude", "10.0", "longitude", "10.0");
        int clubId = server.clubs().get(0).id;
        String alice = logIn("alice");
        // alice asks to join with her own username; bob's call with approve=true then admits her,
        // so she is a member when the discussion is made.
        server.call(alice, "club_invitation", "username", "alice", "clubId", "" + clubId);
        server.call(bob, "club_invitation", "username", "alice", "clubId", "" + clubId, "approve", "true");

        logIn("bob");
        ClubDiscussionsActivity owners = discussions(clubId);
        owners.findViewById(R.id.actionBtnRight2).performClick();
        ShadowActivity.IntentForResult add = shadowOf(owners).getNextStartedActivityForResult();
        ClubAddDiscussionDialog dialog = Robolectric.buildActivity(ClubAddDiscussionDialog.class, add.intent).setup().get();
        dialog.findViewById(R.id.btnAdd).performClick();
        // Pressing Add with an empty topic only shows this message; dialogText dismisses that
        // dialog before the real attempt.
        assertEquals("Please input discussion topic.", dialogText());
        ((EditText) dialog.findViewById(R.id.edtDiscussionTopic)).setText("Trail plans");
        dialog.findViewById(R.id.btnAdd).performClick();
        // Robolectric does not hand a finished activity's result back by itself, so the dialog's
        // result code and intent are delivered to the owner's screen here.
        shadowOf(owners).receiveResult(add.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        ListView ownersList = (ListView) owners.findViewById(R.id.lstClubDiscussions);
        // The topic's row first shows "Adding..." as its timestamp; the wait ends once the server
        // holds the chat and the row shows the real timestamp.
        TestServer.waitFor(() -> server.chats().size() == 1 && ownersList.getAdapter().getCount() == 1
                && "Trail plans".equals(text(ownersList, 0, R.id.txtDiscussionTopic)) && !"Adding...".equals(text(ownersList, 0, R.id.txtTimestamp)));
        ChatServer.Chat chat = server.chats().get(0);
        // A discussion is stored as a chat whose clubId is the club and whose subject is the
        // topic.
        assertEquals(Integer.valueOf(clubId), chat.clubId);
        assertEquals("Trail plans", chat.subject);

        logIn("alice");
        ClubDiscussionsActivity members = discussions(clubId);
        ListView list = (ListView) members.findViewById(R.id.lstClubDiscussions);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Hi, welcome to club discussion.", text(list, 0, R.id.txtLastMessage));
        // For a member the add button carries no text.
        assertEquals("", ((TextView) members.findViewById(R.id.actionBtnRight2)).getText().toString());
        list.getChildAt(0).performLongClick();
        // A member's long press only shows this refusal, and the server still holds the one
        // discussion.
        assertEquals("Only club founder can remove discussion.", dialogText());
        assertEquals(1, server.chats().size());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(members).getNextStartedActivityForResult().intent;
        ClubDiscussionCommentsActivity comments = Robolectric.buildActivity(ClubDiscussionCommentsActivity.class, open).setup().get();
        assertEquals("Trail plans", ((TextView) comments.findViewById(R.id.txtLastMessage)).getText().toString());
        ListView messages = (ListView) comments.findViewById(R.id.lstMessages);
        TestServer.waitFor(() -> messages.getAdapter().getCount() == 1);
        ((EditText) comments.findViewById(R.id.txtMessage)).setText("Saturday at 8?");
        comments.findViewById(R.id.btnSend).performClick();
        // text returns null for rows not yet laid out, so this waits until the server has both
        // messages and every row is drawn.
        TestServer.waitFor(() -> chat.messages.size() == 2 && !texts(messages).contains(null));
        assertEquals("alice", chat.messages.get(1).fromUsername);
        assertEquals(Arrays.asList("Hi, welcome to club discussion.", "Saturday at 8?"), texts(messages));

        logIn("bob");
        // The owner's screen from earlier is reused after switching the session back to bob, and
        // his delete removes the chat from the server altogether.
        ownersList.getChildAt(0).performLongClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> server.chats().isEmpty() && ownersList.getAdapter().getCount() == 0);
    }

    private String logIn(String username) {
        // The first call for a name creates the user with password secret1; later calls return the
        // stored token.
        String token = tokens.computeIfAbsent(username, u -> server.createUser(u, "secret1"));
        TestServer.logIn(username, token);
        return token;
    }

    /** The club's profile, then its Discussions button. */
    private static ClubDiscussionsActivity discussions(int clubId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClubProfileActivity.class).putExtra("clubId", clubId);
        ClubProfileActivity profile = Robolectric.buildActivity(ClubProfileActivity.class, intent).setup().get();
        // The Discussions button is waited on until it is shown, because the profile shows it only
        // after its data has loaded.
        TestServer.waitFor(() -> profile.findViewById(R.id.btnDiscussion).isShown());
        profile.findViewById(R.id.btnDiscussion).performClick();
        Activity discussions = Robolectric.buildActivity(ClubDiscussionsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // Idling runs the work the new screen posted during setup before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return (ClubDiscussionsActivity) discussions;
    }

    private static String text(ListView list, int position, int id) {
        // Idling 50 ms of looper time lets pending list updates run; a position with no laid-out
        // child gives null, so waitFor conditions stay false instead of throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildCount() <= position ? null : ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Counts follow the adapter but reads go by child index, so any undrawn row adds a null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(text(list, i, R.id.txtMessage));
        return texts;
    }

    private static String dialogText() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog is dismissed so it doesn't stay open over later steps, and its message is
        // still read afterwards.
        dialog.dismiss();
        return dialog.getContentView().getText().toString();
    }
}
