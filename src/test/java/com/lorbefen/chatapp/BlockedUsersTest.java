/*
 * Tests the blocked-users screen against the test server. One account blocks two others, and the
 * list reached from the account screen shows both in order. Tapping the first entry and confirming
 * the dialog unblocks it both on screen and on the server. The left action button then closes the
 * screen.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.BlockedUsersActivity;
import com.lorbefen.chatapp.settings.MyAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {

    @Test
    public void blockedUsersAreListedAndUnblocked() {
        ChatServer server = TestServer.get();
        // Starting from an empty server keeps users and blocks from other tests out of the list.
        server.reset();
        String token = server.createUser("ann", "pw");
        server.createUser("bob", "pw");
        server.createUser("carl", "pw");
        server.call(token, "block_contact", "username", "bob");
        server.call(token, "block_contact", "username", "carl");
        // The app acts as the account that did the blocking.
        TestServer.logIn("ann", token);

        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        account.findViewById(R.id.kvBlockedUsers).performClick();
        // Clicking the row only records the intent; the next screen is built from it here.
        Intent next = shadowOf(account).getNextStartedActivity();
        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class, next).setup().get();
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.blockedUsersFreeFlowContainer);
        // Each check calls titles, which advances the looper first, so server answers can arrive
        // between checks.
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob", "carl")));

        // Tapping the first entry opens a confirmation dialog, and its positive button does the
        // unblock.
        grid.getChildAt(0).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> titles(grid).equals(Collections.singletonList("carl")));
        // The server's stored list is checked too, not only the screen.
        assertEquals(Collections.singletonList("carl"), server.user("ann").get("blocked"));

        screen.findViewById(R.id.actionBtnLeft1).performClick();
        assertTrue(screen.isFinishing());
    }

    private static List<String> titles(ViewGroup grid) {
        // Advancing the main looper 300 ms lets server answers and the UI updates they post land
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }
}
