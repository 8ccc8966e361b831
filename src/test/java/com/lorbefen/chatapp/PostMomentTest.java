package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PostMomentTest {

    @Test
    public void pickedPhotoIsPostedWithDescriptionAndLocation() throws Exception {
        ChatServer server = TestServer.get();
        server.reset();
        LocationUtils.setLastKnownLatLng(null);
        String ann = server.createUser("ann", "pw1", "latitude", "-6.2", "longitude", "106.8");
        logIn("ann", ann);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.waitFor(() -> LocationUtils.getLastKnownLatLng() != null && LocationUtils.getLastKnownLatLng().latitude != 0);
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(3).performClick();
        ViewGroup grid = (ViewGroup) home.getHomeTabNavigation().getTabs().get(3).getFragment().getView().findViewById(R.id.momentsFreeFlowContainer);

        home.findViewById(R.id.actionBtnRight2).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        MaterialDialog post = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) post.getCustomView().findViewById(R.id.txtMomentDescription)).setText("At the beach");
        post.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> "Moment successfully added".equals(ShadowToast.getTextOfLatestToast()));

        ChatServer.Moment moment = server.moments().get(0);
        assertEquals("At the beach", moment.name);
        assertEquals(-6.2, moment.latitude, 1e-9);
        assertEquals(106.8, moment.longitude, 1e-9);
        assertNotNull(server.file(moment.images.get(0)));
        TestServer.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("At the beach", ((TextView) grid.getChildAt(0).findViewById(R.id.txtSubtitleCenter)).getText().toString());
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
