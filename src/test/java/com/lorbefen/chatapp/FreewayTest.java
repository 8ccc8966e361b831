/*
 * Checks that sponsored-data settings saved before the application's onCreate runs lead to one
 * recorded initialization and to a marked title on the About screen opened afterwards.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.settings.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreewayTest {

    @Test
    public void sponsoredStatusReachesTheOpenScreensTitle() {
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        // Both values are stored as strings: the flag as "true" and the interval as "30". save()
        // comes before onCreate so the values are already persisted when the app starts.
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_FREEWAY_USE, "true");
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_FREEWAY_INTERVAL, "30");
        settings.save();
        ChatApp.getApp().onCreate(); // the app starts with sponsored data on

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(1, ChatApp.getApp().freewayInitialized);
        assertEquals("About \uf2df", ((TextView) about.findViewById(R.id.txtTitle)).getText().toString());
    }
}
