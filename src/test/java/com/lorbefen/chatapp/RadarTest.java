/*
 * Drives the Home screen's radar tab against the test ChatServer. Each test resets the server,
 * creates users with positions and profile fields, simulates the device's location, opens the
 * radar through openRadar and reads the visible rows through rows. The first test covers paging,
 * the filter dialog, the search bar, opening a profile, and how a moved device's position reaches
 * the server and a new Home screen. The second covers the message shown without a fix. The third
 * checks that a search answered after it was closed does not replace the refreshed radar list.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * The Home screen openRadar built last, kept so toolbar buttons and the search bar can be used
     * after it returns.
     */
    private HomeActivity home;

    @Test
    public void radarListsPagesFiltersAndSearchesNearbyUsers() {
        ChatServer server = TestServer.get();
        server.reset();
        // Only ann's token is kept, for logging in; every other user exists only to appear on the
        // radar.
        String token = server.createUser("ann", "pw", "latitude", "40", "longitude", "-74");
        for (int i = 1; i <= 51; i++) {
            // Latitude is 40 + i / 10.0, so i = 1 gives 40.1 and i = 51 gives 45.1; with the six
            // women that makes 57 other users, more than one page of 50 holds.
            server.createUser(String.format("u%02d", i), "pw", "gender", "m", "latitude", String.valueOf(40 + i / 10.0), "longitude", "-74");
        }
        // each of these but fay and gil fails exactly one filter: distance, keyword, interest, photo
        String[][] women = {{"fay", "Fay Star", "jazz|tea", "p.jpg", "40.05"}, {"gil", "Gil Star", "jazz", "p.jpg", "40.06"},
                {"ivy", "Ivy Star", "jazz", "p.jpg", "42.05"}, {"jo", "Jo Moon", "jazz", "p.jpg", "40.07"},
                {"kim", "Kim Star", "tea", "p.jpg", "40.08"}, {"lea", "Lea Star", "jazz", null, "40.09"}};
        for (String[] w : women) {
            server.createUser(w[0], "pw", "gender", "f", "name", w[1], "interest", w[2], "photo", w[3], "latitude", w[4], "longitude", "-74");
        }
        // the device's fix is ann's stored position, which the Home screen also fetches: either order gives it
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(40, -74));
        ListView list = openRadar(token);

        // The distances fit about 69.1 miles per degree of latitude along the shared longitude:
        // fay is 0.05 degrees north, 0.05 × 69.1 ≈ 3.5 miles.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 50);
        assertEquals(Arrays.asList("fay 3.5 miles", "gil 4.1 miles", "jo 4.8 miles"), rows(list).subList(0, 3));
        // Selecting the last loaded row, index 49, scrolls the list to its end and makes it load
        // the next page; after that all 57 other users are listed.
        list.setSelection(49);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 57);
        // rows reads only the rows the ListView has laid out, so the list must be scrolled to its
        // end before its last child is the farthest user: u51 is 5.1 degrees north, 5.1 × 69.1 ≈
        // 352.4 miles.
        list.setSelection(56);
        assertEquals("u51 352.4 miles", rows(list).get(rows(list).size() - 1));

        // Opens the filter dialog; the clicks choose recent ordering, women only, the 100-mile
        // range and photos only.
        home.findViewById(R.id.actionBtnRight2).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.rdoSearchTypeRecent, R.id.rdoFemale, R.id.rdoDistance100, R.id.chkWithPhotosOnly}) {
            filter.findViewById(id).performClick();
        }
        ((EditText) filter.findViewById(R.id.txtSearchKeyword)).setText("star");
        ((EditText) filter.findViewById(R.id.txtFilterInterest)).setText("jazz");
        ((MaterialDialog) filter).getActionButton(DialogAction.POSITIVE).performClick();
        // ivy at 2.05 degrees (about 142 miles) is out of range, jo lacks "star", kim lacks "jazz"
        // and lea has no photo, while fay's "jazz|tea" contains jazz; gil, created after fay, is
        // listed first.
        TestServer.waitFor(() -> rows(list).equals(Arrays.asList("gil 4.1 miles", "fay 3.5 miles")));

        home.findViewById(R.id.actionBtnRight1).performClick();
        home.getSearchBar().setText("moon");
        // Moves the main looper's clock a second ahead, so delayed work posted by the text change
        // runs before the rows are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Of all users only Jo Moon's name holds "moon".
        TestServer.waitFor(() -> rows(list).equals(Arrays.asList("jo 4.8 miles")));
        // Clicking the row starts ProfileActivity with that row's username in the "username"
        // extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("jo", profile.getStringExtra("username"));

        // the device moves: the server holds the new fix, and a new Home screen keeps it
        shadowOf(locationManager).simulateLocation(fix(51.5074, -0.1278));
        // The wait compares the stored values with Doubles, so the position must be stored on the
        // server as numbers, not strings.
        TestServer.waitFor(() -> server.user("ann").get("latitude").equals(51.5074) && server.user("ann").get("longitude").equals(-0.1278));
        // With both providers off and the cached position cleared, the position the new Home
        // screen ends up with can be checked against the one the server now holds for ann.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationUtils.setLastKnownLatLng(null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestServer.waitFor(() -> LocationUtils.getLastKnownLatLng() != null);
        assertEquals(51.5074, LocationUtils.getLastKnownLatLng().latitude, 1e-9);
        assertEquals(-0.1278, LocationUtils.getLastKnownLatLng().longitude, 1e-9);
    }

    /**
     * Without a cached position the radar puts its message in txtEmpty, found through the list's
     * parent, and hides the list.
     */
    @Test
    public void withoutLocationTheRadarSaysSo() {
        ChatServer server = TestServer.get();
        server.reset();
        LocationUtils.setLastKnownLatLng(null); // a new app process (statics outlive a Robolectric test): no fix yet
        ListView list = openRadar(server.createUser("ann", "pw"));
        TextView empty = (TextView) ((ViewGroup) list.getParent()).findViewById(R.id.txtEmpty);
        assertEquals("Current location isn't captured yet.\nPlease try again a little later", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * Keeps the radar's first adapter, then checks that after a search is opened, closed and the
     * radar refreshed, that same adapter holds the refreshed rows.
     */
    @Test
    public void aSearchClosedWhileItRunsLeavesTheRadarList() {
        ChatServer server = TestServer.get();
        server.reset();
        String token = server.createUser("ann", "pw", "latitude", "40", "longitude", "-74");
        server.createUser("fay", "pw", "name", "Fay Star", "latitude", "40.05", "longitude", "-74");
        server.createUser("jo", "pw", "name", "Jo Moon", "latitude", "40.07", "longitude", "-74");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(40, -74));
        ListView list = openRadar(token);
        TestServer.waitFor(() -> rows(list).equals(Arrays.asList("fay 3.5 miles", "jo 4.8 miles")));
        ListAdapter radar = list.getAdapter();

        // the server answers the search only after it was closed and the radar refreshed
        home.findViewById(R.id.actionBtnRight1).performClick();
        home.getSearchBar().setText("moon");
        // Everything from the search's one-second delay to the refresh happens while this thread
        // holds the server's monitor; gil is created inside the block (the lock is reentrant), so
        // the refresh's answer lists three users.
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            home.findViewById(R.id.actionBtnCloseSearch).performClick();
            server.createUser("gil", "pw", "latitude", "40.06", "longitude", "-74");
            home.findViewById(R.id.actionBtnLeft1).performClick();
        }
        // Three counts fay, gil and jo; assertSame shows the late search answer did not swap in
        // another adapter.
        TestServer.waitFor(() -> radar.getCount() == 3);
        assertSame(radar, list.getAdapter());
        assertEquals(Arrays.asList("fay 3.5 miles", "gil 4.1 miles", "jo 4.8 miles"), rows(list));
    }

    /** A GPS fix at the position, taken now, as the device reports it. */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamps the fix with the current wall-clock time; a new Location's time is otherwise
        // zero.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Logs in as ann, stores a fresh Home screen in home and clicks the third navigation item,
     * index 2, which shows lstRadar.
     */
    private ListView openRadar(String token) {
        TestServer.logIn("ann", token);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(2).performClick();
        return (ListView) home.findViewById(R.id.lstRadar);
    }

    /**
     * Idles the main looper 300 ms first, so pending layout and posted updates reach the views; it
     * returns the laid-out rows only, not the adapter's full count, each as name and distance
     * joined by a space.
     */
    private static List<String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.txtDistance)).getText());
        }
        return rows;
    }
}
