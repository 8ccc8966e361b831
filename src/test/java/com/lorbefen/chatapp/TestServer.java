package com.lorbefen.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.function.BooleanSupplier;

import server.ChatServer;

/**
 * The tests' server. Robolectric creates ChatApp (whose SERVER_DOMAIN reads "chatapp.server") before
 * any test code runs, so this plugin (META-INF/services) starts the server and sets the property
 * first; the instance lives in ChatServer's static, one per sandbox class loader.
 */
public class TestServer implements TestEnvironmentLifecyclePlugin {

    /**
     * Runs before each test's application is set up, so the property is in place when ChatApp
     * reads it.
     */
    @Override
    public void onSetupApplicationState() {
        get();
        // animations an earlier test left running would hold new ones (no frame is scheduled for them)
        ValueAnimator.clearAllAnimations();
    }

    /**
     * Called from the tests as well; each call sets the same property again.
     */
    public static ChatServer get() {
        ChatServer server = ChatServer.start();
        System.setProperty("chatapp.server", server.url());
        return server;
    }

    /**
     * Logs the app in as a user of the server, as LoginFragment does: token and user stored and set.
     * The profile pic reminder is stored off, so the Home screen shows no dialog over itself.
     */
    public static User logIn(String username, String token) {
        User user = new User();
        user.setUsername(username);
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_TOKEN, token);
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new Gson().toJson(user));
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_PROFILE_PIC_REMINDER, "false");
        settings.save();
        // Set in memory too, so code that reads ChatApp directly sees the login without reloading
        // storage.
        ChatApp.getApp().setToken(token);
        ChatApp.getApp().setUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds (the server's answer arrived); fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns at once.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 500 rounds of 20 ms sleep make the 10 s, not counting time spent idling.
            if (i == 500) throw new AssertionError("No answer within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a failure.
                throw new AssertionError(e);
            }
        }
    }
}
