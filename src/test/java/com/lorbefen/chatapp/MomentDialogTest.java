package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MomentDialogTest {
    private ViewGroup grid;

    @Test
    public void likeCommentReportAndDelete() {
        ChatServer server = TestServer.get();
        server.reset();
        LocationUtils.setLastKnownLatLng(null);
        String ann = server.createUser("ann", "pw1", "latitude", "-6.2", "longitude", "106.8");
        String bob = server.createUser("bob", "pw1");
        server.call(ann, "post_moment", "description", "Mine", "file", "a.jpg", "latitude", "-6.2", "longitude", "106.8");
        server.call(bob, "post_moment", "description", "Bob's", "file", "b.jpg", "latitude", "-6.2", "longitude", "106.8");
        ChatServer.Moment bobs = server.moments().get(1);
        logIn("ann", ann);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.waitFor(() -> LocationUtils.getLastKnownLatLng() != null && LocationUtils.getLastKnownLatLng().latitude != 0);
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(3).performClick();
        grid = (ViewGroup) home.getHomeTabNavigation().getTabs().get(3).getFragment().getView().findViewById(R.id.momentsFreeFlowContainer);
        TestServer.waitFor(() -> item("Bob's") != null);

        item("Bob's").performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView likes = (TextView) dialog.findViewById(R.id.txtLikesCount);
        TextView like = (TextView) dialog.findViewById(R.id.btnLike);
        like.performClick();
        TestServer.waitFor(() -> likes.getText().toString().startsWith("1 "));
        assertTrue(bobs.likes.contains("ann"));
        assertEquals("unlike", like.getText().toString());
        like.performClick();
        TestServer.waitFor(() -> likes.getText().toString().startsWith("0 "));
        assertTrue(bobs.likes.isEmpty());

        ((EditText) dialog.findViewById(R.id.txtComment)).setText("Nice view");
        dialog.findViewById(R.id.btnSendComment).performClick();
        ListView comments = (ListView) dialog.findViewById(R.id.lstMomentComments);
        TestServer.waitFor(() -> comments.getCount() == 1);
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Nice view", ((TextView) row.findViewById(R.id.txtComment)).getText().toString());
        assertEquals("Nice view", bobs.comments.get(0)[2]);

        TextView report = (TextView) dialog.findViewById(R.id.btnDeleteMoment);
        assertEquals("report", report.getText().toString());
        report.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> item("Bob's") == null && item("Mine") != null);
        assertTrue(((java.util.List<?>) server.user("ann").get("hiddenMoments")).contains(bobs.momentId));

        item("Mine").performClick();
        assertEquals("delete", report.getText().toString());
        report.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> item("Mine") == null);
        assertEquals(1, server.moments().size());
    }

    private View item(String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.txtSubtitleCenter)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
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
