/*
 * Drives the login screen against the test server. A wrong password must leave no token and start
 * no screen. The right password must store a token the server accepts, load the user's profile and
 * open the home screen. The logIn helper fills both text fields and clicks the button, so both
 * attempts reuse one activity instance.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginChecksThePasswordOnTheServer() {
        // reset() runs before createUser so that users and data from earlier tests don't affect
        // this one.
        ChatServer server = TestServer.get();
        server.reset();
        server.createUser("bob", "secret1", "name", "Bob Stone");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());

        logIn(login, "bob", "wrong");
        // The reply comes back asynchronously, so the test waits for a toast before reading it.
        // The token and next-activity checks then confirm that the failed attempt changed nothing.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(settings.getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN));
        assertNull(shadowOf(login).getNextStartedActivity());

        logIn(login, "bob", "secret1");
        // A new SettingsPreferences is built on each poll, instead of reusing the instance created
        // before the login, so each check reads whatever the login has stored by then.
        TestServer.waitFor(() -> new SettingsPreferences(RuntimeEnvironment.getApplication())
                .getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN) != null);
        String token = new SettingsPreferences(RuntimeEnvironment.getApplication()).getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN);
        // Calling the profile endpoint with the stored token shows that the server issued it, not
        // merely that some value was saved.
        assertNotNull(server.call(token, "profile", "username", "bob"));
        assertEquals("Bob Stone", ChatApp.getApp().getCurrentUser().getName());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Only sets the text and clicks. It does not wait, so callers must poll for the outcome.
     */
    private static void logIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }
}
