/*
 * Tests the home screen's fifth navigation tab, at child index 4. Its rows each start another
 * screen, except the social row, which shows a dialog with a web view. setUp resets the server,
 * registers and logs in a user and clicks the tab, so each test starts on that tab. The logout
 * test seeds three cache files and then checks that the server, the stored settings, the app's
 * session and the started screen all reflect a cleared session.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.ContactsActivity;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.settings.AboutActivity;
import com.lorbefen.chatapp.settings.MyAccountActivity;
import com.lorbefen.chatapp.settings.PrivacyActivity;
import com.lorbefen.chatapp.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * setUp resets this server's state before each test.
     */
    private final ChatServer server = TestServer.get();
    private HomeActivity home;

    @Before
    public void setUp() {
        server.reset();
        // createUser takes a username, a password and then field name/value pairs, and returns the
        // session token that is handed to TestServer.logIn.
        String token = server.createUser("erin99", "secret3", "name", "Erin Moss", "email", "erin@example.com");
        TestServer.logIn("erin99", token).setName("Erin Moss");
        // The activity is built first and then the tab at index 4 is clicked. getChildAt returns
        // null when the container has fewer children, so the click would then throw.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((LinearLayout) home.findViewById(R.id.navItemsContainer)).getChildAt(4).performClick();
    }

    @Test
    public void rowsOpenTheirScreensAndSocialRowsTheirPage() {
        Intent profile = open(R.id.kvMyProfile, ProfileActivity.class);
        assertEquals("erin99", profile.getStringExtra("username"));
        // The moments row opens the same profile screen as the profile row, but with startTab 1.
        // The default of 0 in getIntExtra makes the assertion fail if the extra is missing.
        assertEquals(1, open(R.id.kvMyMoments, ProfileActivity.class).getIntExtra("startTab", 0));
        open(R.id.kvMyAccount, MyAccountActivity.class);
        open(R.id.kvContacts, ContactsActivity.class);
        open(R.id.kvSettings, SettingsActivity.class);
        // The intents captured by open are fed back into buildActivity, so the Privacy and About
        // screens really start and their text can be read.
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, open(R.id.kvPrivacy, PrivacyActivity.class)).setup().get();
        assertTrue(text(privacy, R.id.txtContent).startsWith("ChatApp keeps your account"));
        Activity about = Robolectric.buildActivity(AboutActivity.class, open(R.id.kvAbout, AboutActivity.class)).setup().get();
        assertTrue(text(about, R.id.txtContent).startsWith("ChatApp lets you chat"));

        // The social row starts no activity. It shows a MaterialDialog whose custom view holds a
        // web view, and the web view's shadow reports the URL it last loaded.
        home.findViewById(R.id.kvTwitter).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://twitter.com/intent/user?screen_name=sampleBrandPage",
                shadowOf((android.webkit.WebView) dialog.getCustomView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginScreen() throws Exception {
        // Waits until the user's registration id is stored on the server, so the later check that
        // logout sets it to "null" cannot pass just because the id was never set.
        TestServer.waitFor(() -> server.user("erin99").get("endroidGcmId") != null);
        String[] caches = {"contacts.json", "contacts_radar.json", "moments.json"};
        // Each cache file is written with an empty JSON array so that its removal by logout can be
        // checked.
        for (String cache : caches) Files.write(new File(home.getFilesDir(), cache).toPath(), "[]".getBytes());

        home.findViewById(R.id.kvLogout).performClick();
        // The test waits until the home activity is finishing before it checks what logout
        // cleared.
        TestServer.waitFor(home::isFinishing);
        assertEquals("null", server.user("erin99").get("endroidGcmId"));
        for (String cache : caches) assertFalse(cache, new File(home.getFilesDir(), cache).exists());
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        assertNull(settings.getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN));
        assertNull(settings.getPreference(SettingsPreferences.SETTINGS_KEY_USER));
        assertNull(ChatApp.getApp().getToken());
        assertNull(ChatApp.getApp().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue. Each row click is
     * therefore checked against its own intent, not against one left over from an earlier click.
     */
    private Intent open(int row, Class<? extends Activity> screen) {
        home.findViewById(row).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The cast fails if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
