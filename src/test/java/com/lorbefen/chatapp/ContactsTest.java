/*
 * Tests the contacts screen: listing, searching and adding contacts, loading the next page from a
 * cached first page, and ignoring answers that arrive after a search is closed or the screen is
 * gone. Each test resets the server, seeds users and ann's contacts, logs in ann and opens
 * ContactsActivity. It opens it either from the Me tab's intent or directly over a freshly built
 * Home screen. titles reads the grid's laid-out children after idling the main looper; count reads
 * the adapter's user list. The synchronized(server) blocks hold the server's lock, so requests the
 * screen makes inside them are answered only after the block ends.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.comcast.freeflow.core.FreeFlowContainer;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.ContactsActivity;
import com.lorbefen.chatapp.contacts.ContactsAdapter;
import com.lorbefen.chatapp.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private ChatServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void contactsAreListedSearchedAndAdded() {
        // The extra pairs set profile fields. ann's contacts are bob and carl only; dora is
        // reachable only through search (by name) and by email.
        String token = server.createUser("ann", "pw", "email", "ann@x.org");
        server.createUser("bob", "pw", "greeting", "Hi from Bob");
        server.createUser("carl", "pw");
        server.createUser("dora", "pw", "email", "dora@mail.org", "name", "Dora Bell");
        server.call(token, "add_contact", "username", "bob");
        server.call(token, "add_contact", "username", "carl");
        TestServer.logIn("ann", token);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(4).performClick();
        home.findViewById(R.id.kvContacts).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.friendsFreeFlowContainer);
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob", "carl")));

        screen.findViewById(R.id.actionBtnRight1).performClick();
        // The query is upper case while the name is "Dora Bell", so the search is expected to
        // ignore case.
        screen.getSearchBar().setText("BELL");
        // The main looper is moved a full second forward before waiting, so delayed work queued by
        // typing can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("dora")));
        screen.findViewById(R.id.actionBtnCloseSearch).performClick();
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob", "carl")));

        screen.findViewById(R.id.actionBtnRight2).performClick();
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        // The first option is clicked with a freshly made item view; that click is what opens the
        // add dialog picked up next.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText field = add.getCustomView().findViewById(R.id.txtDialogUsernameEmail);
        field.setText("nobody");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        // An unknown name must leave the dialog open with a toast, so the same field can be edited
        // and sent again.
        TestServer.waitFor(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isShowing());

        field.setText("dora@mail.org");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob", "carl", "dora")));
        assertEquals("Contact added.", ShadowToast.getTextOfLatestToast());
        // The contact was added by email, yet the server stores it under the username, after the
        // existing two.
        assertEquals(Arrays.asList("bob", "carl", "dora"), server.user("ann").get("contacts"));
    }

    @Test
    public void aCachedFirstPageLoadsTheNextPageAtItsEnd() {
        String token = server.createUser("ann", "pw");
        for (int i = 1; i <= 51; i++) {
            // %02d pads the names to u01..u51, so they sort in numeric order; 51 is one more than
            // the 50 shown by the first page.
            server.createUser(String.format("u%02d", i), "pw");
            server.call(token, "add_contact", "username", String.format("u%02d", i));
        }
        TestServer.logIn("ann", token);
        ContactsActivity first = openContacts().get();
        TestServer.waitFor(() -> count(first) == 50);

        // the second visit shows the cached first page; scrolling to its end fetches the rest
        ContactsActivity screen = openContacts().get();
        // There is no wait here: the 50 rows must be present as soon as setup returns, which shows
        // they come from the cache.
        assertEquals(50, count(screen));
        // Scrolling to Integer.MAX_VALUE reaches the end of the grid, which must fetch the page
        // holding u51.
        screen.findViewById(R.id.friendsFreeFlowContainer).scrollTo(0, Integer.MAX_VALUE);
        TestServer.waitFor(() -> count(screen) == 51);
    }

    @Test
    public void closedSearchAndLeftScreenIgnoreLateAnswers() {
        String token = server.createUser("ann", "pw");
        server.createUser("bob", "pw");
        server.createUser("dora", "pw", "name", "Dora Bell");
        server.call(token, "add_contact", "username", "bob");
        TestServer.logIn("ann", token);
        // The controller is kept so the same screen can be paused, stopped and destroyed later.
        ActivityController<ContactsActivity> controller = openContacts();
        ContactsActivity screen = controller.get();
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.friendsFreeFlowContainer);
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob")));

        // search closed while its request runs (the server answers once the test lets go of it)
        screen.findViewById(R.id.actionBtnRight1).performClick();
        screen.getSearchBar().setText("bell");
        // Inside the lock the search request is started by idling and then closed. dora is added
        // directly on the server and a refresh is requested. After release the late search answer,
        // which would show only dora, must be dropped; the refresh answer shows bob and dora.
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.findViewById(R.id.actionBtnCloseSearch).performClick();
            server.call(token, "add_contact", "username", "dora");
            screen.findViewById(R.id.actionBtnLeft2).performClick();
        }
        TestServer.waitFor(() -> count(screen) == 2);
        assertEquals(Arrays.asList("bob", "dora"), titles(grid));

        // a refresh that fails after the screen is gone (here: a session the server no longer knows) only shows its message
        TestServer.logIn("ann", "stale");
        synchronized (server) {
            screen.findViewById(R.id.actionBtnLeft2).performClick();
            // The screen is torn down before the refresh can be answered, so its failure arrives
            // only after the activity is destroyed.
            controller.pause().stop().destroy();
        }
        TestServer.waitFor(() -> "Not logged in".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The contacts screen, opened over a Home screen as from the Me tab. */
    private static ActivityController<ContactsActivity> openContacts() {
        // Home is built first and then left alone, so the contacts screen runs over a live Home
        // screen.
        Robolectric.buildActivity(HomeActivity.class).setup();
        return Robolectric.buildActivity(ContactsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class)).setup();
    }

    private static int count(ContactsActivity screen) {
        // Idling first applies queued adapter updates, so the size reflects every answer received
        // so far.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ContactsAdapter) ((FreeFlowContainer) screen.findViewById(R.id.friendsFreeFlowContainer)).getAdapter()).getUserList().size();
    }

    private static List<String> titles(ViewGroup grid) {
        // Only children in the grid count, so this lists the rows laid out after 300 ms of
        // main-looper time, not every loaded contact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }
}
