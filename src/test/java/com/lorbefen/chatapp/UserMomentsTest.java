package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.utils.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class UserMomentsTest {

    @Test
    public void profileOpensTheUsersMomentsAndTheOwnerPostsThere() throws Exception {
        ChatServer server = TestServer.get();
        server.reset();
        String ann = server.createUser("ann", "pw1");
        String bob = server.createUser("bob", "pw1");
        server.call(bob, "post_moment", "description", "Bob's", "file", "b.jpg", "latitude", "1", "longitude", "1");
        logIn("ann", ann);
        LocationUtils.setLastKnownLatLng(new LatLng(-6.2, 106.8)); // the device's fix

        UserMomentsActivity bobs = openMoments("bob");
        TestServer.waitFor(() -> "Bob's".equals(shown(bobs)));
        assertFalse(bobs.findViewById(R.id.actionBtnRight2).isEnabled());

        UserMomentsActivity mine = openMoments("ann");
        TestServer.waitFor(() -> mine.findViewById(R.id.txtEmptyMoments).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.actionBtnRight2).performClick();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        MaterialDialog post = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) post.getCustomView().findViewById(R.id.txtMomentDescription)).setText("Me");
        post.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> "Me".equals(shown(mine)));
        assertEquals("ann", server.moments().get(1).username);
    }

    private static UserMomentsActivity openMoments(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", username);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.llMoments).performClick();
        return Robolectric.buildActivity(UserMomentsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    private static String shown(Activity screen) {
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.momentsFreeFlowContainer);
        return grid.getChildCount() == 1 ? ((TextView) grid.getChildAt(0).findViewById(R.id.txtSubtitleCenter)).getText().toString() : null;
    }

    private static void logIn(String username, String token) {
        User user = new User();
        user.setUsername(username);
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_TOKEN, token);
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new com.google.gson.Gson().toJson(user));
        settings.save();
        ChatApp.getApp().setToken(token);
        ChatApp.getApp().setUser(user);
    }
}
