/*
 * Robolectric tests of where launching the app leads. With no saved login, the splash opens the
 * login form. With a token and a serialized user saved, it opens home at once and restores the
 * current user, and home shows five labelled tabs in a fixed order.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.home.SplashScreenActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withoutTokenSplashLeadsToLoginForm() {
        // Confirms the test runs with the app's own Application class, which the later
        // ChatApp.getApp() calls use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChatApp);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances three seconds of main-looper time so a delayed start from the splash can run.
        // The second test reads the next activity right after setup, so with a token no wait is
        // needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the intent the splash started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.txtUsername));
        assertNotNull(login.findViewById(R.id.txtPassword));
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    public void withTokenSplashLeadsToHomeWithFiveTabs() {
        // Preferences are written and saved before the splash is built, since it reads them while
        // starting.
        SettingsPreferences preferences = new SettingsPreferences(RuntimeEnvironment.getApplication());
        User user = new User();
        user.setUsername("alice");
        preferences.setPreference(SettingsPreferences.SETTINGS_KEY_TOKEN, "token-1");
        // The user is stored as Gson JSON; the username check below shows it was read back.
        preferences.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new com.google.gson.Gson().toJson(user));
        preferences.save();

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", ChatApp.getApp().getCurrentUser().getUsername());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Runs the work posted during startup so the tab bar is filled before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.navItemsContainer);
        assertEquals(5, tabs.getChildCount());
        String[] labels = {"Chats", "Clubs", "Radar", "Moments", "Me"};
        // Each tab's label must match its position.
        for (int i = 0; i < 5; i++) {
            TextView label = (TextView) tabs.getChildAt(i).findViewById(R.id.txtNavLabel);
            assertEquals(labels[i], label.getText().toString());
        }
    }
}
