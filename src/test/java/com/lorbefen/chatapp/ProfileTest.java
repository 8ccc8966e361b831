/*
 * Tests viewing another user's profile: the shown details, moments and distance, and the add,
 * remove, report, block and chat actions. ann is logged in and opens bob's profile, whose fields
 * are seeded on the server. Each action is confirmed through a dialog by confirm, then checked on
 * the server or by which buttons show. The text and field helpers read plain text views and the
 * value inside a field row.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.Chat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private ChatServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void otherUsersProfileShowsHimAndActsOnHim() {
        // ann needs a location so the distance to bob can be shown.
        String token = server.createUser("ann", "pw", "latitude", "40.0", "longitude", "-74.0");
        // bob gets a birthday exactly 30 years ago and sits one degree of latitude north of ann at
        // the same longitude.
        String bob = server.createUser("bob", "pw", "gender", "m", "name", "Bob Stone", "greeting", "Howdy",
                "region", "Canada", "ethnicity", "Asian", "aboutme", "Chess player", "interest", "chess|jazz",
                "birthday", LocalDate.now().minusYears(30).toString(), "latitude", "41.0", "longitude", "-74.0");
        // Two moments, so two moment slots should be filled.
        server.call(bob, "post_moment", "description", "one", "file", "1_a.jpg");
        server.call(bob, "post_moment", "description", "two", "file", "2_b.jpg");
        TestServer.logIn("ann", token);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "bob");
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        // Waits for both the profile details and the moments section to show.
        TestServer.waitFor(() -> text(screen, R.id.txtName).equals("Bob Stone")
                && screen.findViewById(R.id.llMoments).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.txtUsername).endsWith(" bob"));
        // One degree of latitude, 40 to 41, is about 69.1 miles.
        assertTrue(text(screen, R.id.txtDistance).endsWith(" 69.1 miles"));
        assertTrue(text(screen, R.id.txtGreeting).endsWith(" Howdy"));
        assertEquals("30 yrs old", field(screen, R.id.fieldAge));
        assertEquals("Canada", field(screen, R.id.fieldRegion));
        assertEquals("Asian", field(screen, R.id.fieldEthnicity));
        assertEquals("Chess player", field(screen, R.id.fieldAboutMe));
        // Interests stored as "chess|jazz" are shown as "chess, jazz".
        assertEquals("chess, jazz", field(screen, R.id.fieldInterests));
        // With two moments the second slot shows and the third is invisible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgMoment2).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imgMoment3).getVisibility());

        confirm(screen, R.id.btnAddContact);
        // Adding swaps the add button for the delete button and puts bob in ann's contacts.
        TestServer.waitFor(() -> screen.findViewById(R.id.btnDeleteContact).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btnAddContact).getVisibility());
        assertEquals(Collections.singletonList("bob"), server.user("ann").get("contacts"));

        confirm(screen, R.id.btnDeleteContact);
        // Deleting swaps the buttons back and empties ann's contacts.
        TestServer.waitFor(() -> screen.findViewById(R.id.btnAddContact).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btnDeleteContact).getVisibility());
        assertEquals(Collections.emptyList(), server.user("ann").get("contacts"));

        // actionBtnRight2 reports bob once confirmed.
        confirm(screen, R.id.actionBtnRight2);
        TestServer.waitFor(() -> server.user("ann").get("reported").equals(Collections.singletonList("bob")));

        confirm(screen, R.id.btnBlockContact);
        TestServer.waitFor(() -> server.user("ann").get("blocked").equals(Collections.singletonList("bob")));

        screen.findViewById(R.id.btnChatContact).performClick();
        // The chat button starts the chat screen without a confirmation dialog.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatDetailsActivity.class.getName(), chat.getComponent().getClassName());
        // The chat travels as JSON in the "chat" extra; ann comes first, then bob.
        Chat c = new Gson().fromJson(chat.getStringExtra("chat"), Chat.class);
        assertEquals(Arrays.asList("ann", "bob"), Arrays.asList(c.getParticipants().get(0).getUsername(),
                c.getParticipants().get(1).getUsername()));
    }

    /**
     * Taps the button and confirms the dialog it opened with the positive button.
     */
    private static void confirm(Activity screen, int button) {
        screen.findViewById(button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the value text inside a field row.
     */
    private static String field(Activity screen, int id) {
        return ((TextView) screen.findViewById(id).findViewById(R.id.txtFieldValue)).getText().toString();
    }
}
