/*
 * Tests ClubEditActivity for an owner's club. Renaming and moving the club on the map updates it
 * on the server without touching other fields, and a confirmed delete removes it. Add and Update
 * both refuse to save until the map is tapped. openEditor starts the editor from row 1 of the
 * clubs tab's third tab, and returnTo delivers the editor's result to Home so the list reloads.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.club.ClubEditActivity;
import com.lorbefen.chatapp.home.ClubsFragment;
import com.lorbefen.chatapp.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class EditClubTest {
    private ChatServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void ownerUpdatesThenDeletesHisClub() {
        String alice = server.createUser("alice", "secret1");
        TestServer.logIn("alice", alice);
        // The club starts with a photo and coordinates 10, 20, so the update below can be seen to
        // keep the photo and move the location.
        server.call(alice, "add_club", "name", "Chess", "description", "Fridays", "photo", "1_a.jpg",
                "latitude", "10.0", "longitude", "20.0");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(1).performClick();
        ClubsFragment clubs = ClubsFragment.activeClubsFragment;
        ((ViewGroup) clubs.getView().findViewById(R.id.tabhost)).getChildAt(2).performClick();
        ListView list = (ListView) clubs.getView().findViewById(R.id.lstClubs);
        // The third tab lists two rows; the club itself is row 1, which openEditor and rowName
        // use.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);

        ClubEditActivity editor = openEditor(home, list);
        TextView name = (TextView) editor.findViewById(R.id.txtClubName);
        assertEquals("Chess", name.getText().toString());
        name.setText("Chess and Go");
        View map = editor.findViewById(R.id.fragmentMap);
        // 60 px right and 40 px down must give a larger longitude and a smaller latitude than 20
        // and 10.
        tap(map, map.getWidth() / 2f + 60, map.getHeight() / 2f + 40);
        editor.findViewById(R.id.btnUpdate).performClick();
        TestServer.waitFor(editor::isFinishing);
        ChatServer.Club club = server.clubs().get(0);
        assertEquals("Chess and Go", club.name);
        assertEquals("Fridays", club.description);
        // Description and photo were not edited, so the update must send them unchanged.
        assertEquals("1_a.jpg", club.photo);
        assertTrue(club.latitude < 10.0 && club.longitude > 20.0);
        returnTo(home, editor);
        TestServer.waitFor(() -> "Chess and Go".equals(rowName(list, 1)));

        editor = openEditor(home, list);
        editor.findViewById(R.id.btnDelete).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The prompt uses the new name, so it reflects the saved update.
        assertEquals("Delete Chess and Go club?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(editor::isFinishing);
        assertTrue(server.clubs().isEmpty());
        returnTo(home, editor);
        // After the delete only one row remains on that tab.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void addAndUpdateAskForTheLocationUntilTheMapIsTapped() {
        String alice = server.createUser("alice", "secret1");
        TestServer.logIn("alice", alice);
        server.call(alice, "add_club", "name", "Chess", "description", "Fridays"); // saved without coordinates
        int chess = server.clubs().get(0).id;

        // JSON without an id goes through Add; with Chess's id it goes through Update. Two clubs
        // in total afterwards shows that the update did not create a new one.
        saveWithoutThenWithLocation("{\"name\":\"Go\",\"description\":\"Sundays\"}", R.id.btnAdd);
        saveWithoutThenWithLocation("{\"id\":" + chess + ",\"name\":\"Chess\",\"description\":\"Fridays\"}", R.id.btnUpdate);
        assertEquals(2, server.clubs().size());
        for (ChatServer.Club club : server.clubs()) {
            assertTrue(club.latitude != 0 && club.longitude != 0);
        }
    }

    /** Saves the club first without a location, then with the map tapped. */
    private static void saveWithoutThenWithLocation(String clubJson, int button) {
        // The club JSON has no coordinates, so the first save must be refused.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ClubEditActivity.class).putExtra("club", clubJson);
        ClubEditActivity editor = Robolectric.buildActivity(ClubEditActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing old toasts makes the next check read the toast from this click only.
        ShadowToast.reset();
        editor.findViewById(button).performClick();
        assertEquals("Tap the map to set the club location.", ShadowToast.getTextOfLatestToast());
        // Still not finishing shows the first save was blocked, not just warned about.
        assertFalse(editor.isFinishing());
        View map = editor.findViewById(R.id.fragmentMap);
        tap(map, map.getWidth() / 2f + 60, map.getHeight() / 2f + 40);
        editor.findViewById(button).performClick();
        TestServer.waitFor(editor::isFinishing);
    }

    private static ClubEditActivity openEditor(HomeActivity home, ListView list) {
        // The row view is built fresh and clicked; the editor is expected to be started for a
        // result from home.
        list.getAdapter().getView(1, null, list).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ClubEditActivity.class.getName(), started.intent.getComponent().getClassName());
        ClubEditActivity editor = Robolectric.buildActivity(ClubEditActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static void returnTo(HomeActivity home, ClubEditActivity editor) {
        // The editor's own intent is used as the request intent, together with whatever result
        // code the editor set.
        shadowOf(home).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
    }

    private static String rowName(ListView list, int position) {
        // Builds a new row view on each call, so it reads the adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * A down and an up at the same point with zero times, read by the map as a tap.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
