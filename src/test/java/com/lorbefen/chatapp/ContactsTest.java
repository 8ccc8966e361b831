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
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.ContactsActivity;
import com.lorbefen.chatapp.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        screen.getSearchBar().setText("BELL");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("dora")));
        screen.findViewById(R.id.actionBtnCloseSearch).performClick();
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob", "carl")));

        screen.findViewById(R.id.actionBtnRight2).performClick();
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText field = add.getCustomView().findViewById(R.id.txtDialogUsernameEmail);
        field.setText("nobody");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isShowing());

        field.setText("dora@mail.org");
        add.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> titles(grid).equals(Arrays.asList("bob", "carl", "dora")));
        assertEquals("Contact added.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("bob", "carl", "dora"), server.user("ann").get("contacts"));
    }

    private static List<String> titles(ViewGroup grid) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }
}
