package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MomentsTabTest {

    @Test
    public void feedAroundTheUserFollowsFilterAndRefresh() {
        ChatServer server = TestServer.get();
        server.reset();
        LocationUtils.setLastKnownLatLng(null);
        String ann = server.createUser("ann", "pw1", "latitude", "-6.2", "longitude", "106.8");
        String bob = server.createUser("bob", "pw1", "gender", "m");
        server.call(bob, "post_moment", "description", "Monas", "file", "a.jpg", "latitude", "-6.17", "longitude", "106.82");
        server.call(bob, "post_moment", "description", "Tokyo", "file", "b.jpg", "latitude", "35.7", "longitude", "139.7");
        logIn("ann", ann);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        HomeActivity home;
        View tab;
        synchronized (server) { // the server answers only after the tab is open: no location yet
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(3).performClick();
            tab = home.getHomeTabNavigation().getTabs().get(3).getFragment().getView();
            TextView empty = (TextView) tab.findViewById(R.id.txtEmpty);
            assertEquals("Please enable location services\nto get moments.", empty.getText().toString());
        }
        TestServer.waitFor(() -> LocationUtils.getLastKnownLatLng() != null);
        home.findViewById(R.id.actionBtnLeft1).performClick();
        final View grid = tab;
        TestServer.waitFor(() -> shown(grid).size() == 2);
        assertEquals("Upload 4 more moments and start to get your moments ranked by other users.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        home.findViewById(R.id.actionBtnRight1).performClick();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        filter.getCustomView().findViewById(R.id.rdoDistance10).performClick();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> shown(grid).equals(new TreeSet<>(java.util.Arrays.asList("Monas"))));

        server.call(bob, "post_moment", "description", "Kota Tua", "file", "c.jpg", "latitude", "-6.13", "longitude", "106.81");
        home.findViewById(R.id.actionBtnLeft1).performClick();
        TestServer.waitFor(() -> shown(grid).size() == 2);
        assertTrue(shown(grid).contains("Kota Tua"));
    }

    private static Set<String> shown(View tab) {
        ViewGroup grid = (ViewGroup) tab.findViewById(R.id.momentsFreeFlowContainer);
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtSubtitleCenter)).getText().toString());
        }
        return names;
    }

    private static void logIn(String username, String token) {
        User user = new User();
        user.setUsername(username);
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_TOKEN, token);
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new com.google.gson.Gson().toJson(user));
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_PROFILE_PIC_REMINDER, "false");
        settings.save();
        ChatApp.getApp().setToken(token);
        ChatApp.getApp().setUser(user);
    }
}
