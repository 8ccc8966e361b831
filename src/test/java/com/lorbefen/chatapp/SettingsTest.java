/*
 * Tests SettingsActivity against the test ChatServer. setUp resets the server, creates gina99,
 * sets the app's token and user, and opens a fresh settings screen. One test flips three checkbox
 * rows and checks both the stored preferences and a second screen. The other walks the
 * manual-location flow through BruteLocationActivity, from its empty-location toast to the
 * position stored on the server and in preferences, then turns it off again.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.settings.BruteLocationActivity;
import com.lorbefen.chatapp.settings.SettingsActivity;
import com.lorbefen.chatapp.ui.KeyValueCheckbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final ChatServer server = TestServer.get();
    private SettingsActivity screen;

    @Before
    public void setUp() {
        server.reset();
        String token = server.createUser("gina99", "secret5");
        User user = new User();
        user.setUsername("gina99");
        // The token and user are set on the app only; nothing is written to preferences here.
        ChatApp.getApp().setToken(token);
        ChatApp.getApp().setUser(user);
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void togglesAreStoredAndShownAgain() {
        // The arrays are index-aligned: rows[i] is stored under keys[i].
        int[] rows = {R.id.kvAlerts, R.id.kvSound, R.id.kvUpgradeVersion};
        String[] keys = {SettingsPreferences.SETTINGS_KEY_ALERT, SettingsPreferences.SETTINGS_KEY_ALERT_SOUND,
                SettingsPreferences.SETTINGS_KEY_UPGRADE_VERSION};
        // Each row's state is recorded before its click, so the expected value is its opposite
        // whatever the default.
        boolean[] before = new boolean[3];
        for (int i = 0; i < 3; i++) {
            before[i] = ((KeyValueCheckbox) screen.findViewById(rows[i])).isChecked();
            screen.findViewById(rows[i]).performClick();
        }
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        // A second screen built after the clicks shows what it loads, not what the first screen
        // keeps in memory.
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            // Preferences hold booleans as the strings "true" and "false", so a row first
            // unchecked must read "true".
            assertEquals(keys[i], String.valueOf(!before[i]), settings.getPreference(keys[i]));
            assertEquals(keys[i], !before[i], ((KeyValueCheckbox) again.findViewById(rows[i])).isChecked());
        }
    }

    @Test
    public void manualLocationIsSentToTheServerAndCanBeDisabled() {
        View disable = screen.findViewById(R.id.kvDisableManualLocation);
        // The disable row stays hidden until a manual location is set.
        assertFalse(disable.isShown());
        screen.findViewById(R.id.kvSetManualLocation).performClick();
        // The map screen is built from the captured request, so its result can be fed back to the
        // settings screen later.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        BruteLocationActivity map = Robolectric.buildActivity(BruteLocationActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the map screen show its dialog, which is dismissed before the save button is
        // clicked.
        ShadowDialog.getLatestDialog().dismiss();
        // Saving before any tap is refused with a toast.
        map.findViewById(R.id.actionBtnRight2).performClick();
        assertEquals("Must set a location.", ShadowToast.getTextOfLatestToast());

        View mapView = map.getFragmentManager().findFragmentById(R.id.fragmentMap).getView();
        // A tap 40 px right of and 20 px above the map's centre; the checks below only need both
        // coordinates positive.
        tap(mapView, mapView.getWidth() / 2f + 40, mapView.getHeight() / 2f - 20);
        map.findViewById(R.id.actionBtnRight2).performClick();
        TestServer.waitFor(map::isFinishing);
        Map<String, Object> user = server.user("gina99");
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        assertTrue((Double) user.get("latitude") > 0 && (Double) user.get("longitude") > 0);
        // The server's Doubles, turned into strings, must equal the stored preference strings
        // exactly.
        assertEquals(settings.getPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LATITUDE), user.get("latitude").toString());
        assertEquals(settings.getPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LONGITUDE), user.get("longitude").toString());
        assertEquals("true", settings.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION));

        // Hands the map screen's result code to the settings screen as the answer to its request;
        // the disable row then shows.
        shadowOf(screen).receiveResult(request.intent, shadowOf(map).getResultCode(), null);
        assertTrue(disable.isShown());
        disable.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("false", new SettingsPreferences(RuntimeEnvironment.getApplication())
                .getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION));
        assertFalse(disable.isShown());
    }

    /**
     * Down and up at one point 50 ms apart, far short of a long press, so the view takes it as a
     * tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
