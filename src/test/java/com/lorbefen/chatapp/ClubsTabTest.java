/*
 * Drives the clubs tab of the Home screen against the shared test chat server. It checks the list
 * rows on each tab, the path from a map marker to a club profile, the filter dialog, and the
 * location circle that stays on the map after a reload. Each test resets the server and seeds
 * users and clubs through server calls. It then logs in alice at a fixed location held in
 * settings, builds HomeActivity and clicks the second navigation item. Checks go through
 * TestServer.waitFor because the list fills only when server answers arrive.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.club.ClubProfileActivity;
import com.lorbefen.chatapp.home.ClubsFragment;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ClubsTabTest {
    /**
     * The instance comes from TestServer.get(), and the app under test talks to it too, so setUp
     * must reset it before each test.
     */
    private ChatServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void tabsListClubsAndTheFilterNarrowsThem() {
        // bob and carol get tokens but no app session; only logIn puts alice into the app, so
        // every distance is measured from latitude 10, longitude 10.
        String bob = server.createUser("bob", "secret1");
        server.createUser("carol", "secret1");
        String alice = logIn("alice", 10.0, 10.0);
        server.call(alice, "add_club", "name", "Chess", "description", "Chess club", "latitude", "10.0", "longitude", "10.0");
        server.call(bob, "add_club", "name", "Hiking", "description", "Walks", "latitude", "10.0", "longitude", "10.1");
        server.call(bob, "add_club", "name", "Books", "description", "Reading", "latitude", "10.0", "longitude", "30.0");
        // Index 1 is taken to be Hiking, the second club added; the id is passed as a string
        // because server.call takes only string pairs.
        String hiking = "" + server.clubs().get(1).id;
        // alice applies and bob approves her; bob's call for carol has no approve flag, which
        // yields the expected "2 members, 1 applicants" on the Hiking row.
        server.call(alice, "club_invitation", "username", "alice", "clubId", hiking);
        server.call(bob, "club_invitation", "username", "alice", "clubId", hiking, "approve", "true");
        server.call(bob, "club_invitation", "username", "carol", "clubId", hiking);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(1).performClick();
        // activeClubsFragment is read statically, so it must be read after the nav click has
        // created the fragment.
        ClubsFragment clubs = ClubsFragment.activeClubsFragment;
        ListView list = (ListView) clubs.getView().findViewById(R.id.lstClubs);
        // The expected miles follow from the seeded points. Chess sits on alice's own point (0.0).
        // Hiking is 0.1 degree of longitude east (6.8). Books is 20 degrees east (1360.7).
        TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Chess|0.0 miles - 1 members", "Hiking|6.8 miles - 2 members, 1 applicants",
                "Books|1360.7 miles - 1 members"), rows(list));

        // the map centres on the user; a tap on the Books marker opens its window (drawn), a tap there its profile
        View map = clubs.getChildFragmentManager().findFragmentById(R.id.fragmentMap).getView();
        float dp = home.getResources().getDisplayMetrics().density;
        // x moves right by the 20 degrees of longitude between Books (30) and alice (10), turned
        // into pixels at 360 / (256 * 4 * dp) degrees per pixel. At dp 1 that is about 0.352
        // degrees per pixel, so about 56.9 px right of centre. y is 16 dp above the centre line.
        float x = map.getWidth() / 2f + (float) (20 / (360.0 / (256 * 4 * dp))), y = map.getHeight() / 2f - 16 * dp;
        tap(map, x, y);
        // The offscreen render into a bitmap of the map's size runs between the two taps; the
        // second tap aims a further 16 dp up.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(map, x, y - 16 * dp);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ClubProfileActivity.class.getName(), profile.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails against Books's id instead of
        // throwing.
        assertEquals(server.clubs().get(2).id, profile.getIntExtra("clubId", 0));

        ViewGroup tabs = (ViewGroup) clubs.getView().findViewById(R.id.tabhost);
        // Tab 1 keeps only clubs alice belongs to: Chess, which she added, and Hiking, where she
        // was approved; Books drops out.
        tabs.getChildAt(1).performClick();
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Chess|0.0 miles - 1 members", "Hiking|6.8 miles - 2 members, 1 applicants"), rows(list));
        tabs.getChildAt(2).performClick();
        // Tab 2 is checked on exact rows, not a count: a "Create a Club" row comes first, then
        // only Chess.
        TestServer.waitFor(() -> rows(list).equals(Arrays.asList("Create a Club|About whatever you are interested in", "Chess|0.0 miles - 1 members")));

        // filter on All clubs: within 10 miles, newest first; then a keyword
        tabs.getChildAt(0).performClick();
        TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
        // A 10-mile radius drops Books at 1360.7 miles; newest-first puts Hiking, added after
        // Chess, at the top.
        applyFilter(home, R.id.rdoDistance10, R.id.rdoSortByMostRecent, "");
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2 && rows(list).get(0).startsWith("Hiking"));
        // With every distance allowed, the keyword "read" must leave only Books, the club
        // described as "Reading".
        applyFilter(home, R.id.rdoDistanceAll, R.id.rdoSortByDistance, "read");
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1 && rows(list).get(0).startsWith("Books"));
    }

    @Test
    public void theLocationCircleStaysOnTheMapAfterASearch() {
        String bob = server.createUser("bob", "secret1");
        logIn("alice", 10.0, 10.0);
        server.call(bob, "add_club", "name", "Books", "description", "Reading", "latitude", "10.0", "longitude", "30.0");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(1).performClick();
        ClubsFragment clubs = ClubsFragment.activeClubsFragment;
        ListView list = (ListView) clubs.getView().findViewById(R.id.lstClubs);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);

        server.call(bob, "add_club", "name", "Hiking", "description", "Walks", "latitude", "10.0", "longitude", "10.1");
        home.findViewById(R.id.actionBtnLeft1).performClick();
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
        // the circle is read from the stand-in map: it is drawn too small to pick out in a picture
        List<Circle> circles = ReflectionHelpers.getField(ReflectionHelpers.getField(clubs, "map"), "circles");
        assertEquals(1, circles.size());
        LatLng center = circles.get(0).getCenter();
        // Both doubles are joined into one string, so the centre must match the saved settings
        // exactly, with no tolerance.
        assertEquals("10.0,10.0", center.latitude + "," + center.longitude);
    }

    /**
     * The user gets a fixed position through the brute-location settings, so distances in the rows
     * do not depend on a location provider. save() stores the values before any activity reads
     * them. The token is returned for server calls made as this user.
     */
    private String logIn(String username, double latitude, double longitude) {
        String token = server.createUser(username, "secret1");
        TestServer.logIn(username, token);
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION, "true");
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LATITUDE, "" + latitude);
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LONGITUDE, "" + longitude);
        settings.save();
        return token;
    }

    /**
     * Each row is built fresh with getView(i, null, list), so this reads the adapter's data even
     * for rows not laid out on screen, as "name|info" pairs.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + "|" + ((TextView) row.findViewById(R.id.txtInfo)).getText());
        }
        return rows;
    }

    /**
     * Opens the filter with actionBtnRight1 and takes the latest dialog shown. It checks the given
     * distance and sort radio ids and sets the keyword (empty for none). The positive button
     * applies the filter.
     */
    private static void applyFilter(HomeActivity home, int distance, int sort, String keyword) {
        home.findViewById(R.id.actionBtnRight1).performClick();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) filter.getCustomView().findViewById(distance)).setChecked(true);
        ((RadioButton) filter.getCustomView().findViewById(sort)).setChecked(true);
        ((TextView) filter.getCustomView().findViewById(R.id.txtSearchKeyword)).setText(keyword);
        filter.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * A down and an up at one point with zero times form a plain tap with no drag.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
