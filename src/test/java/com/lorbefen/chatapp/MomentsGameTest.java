package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.moment.MomentsGameActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MomentsGameTest {

    @Test
    public void rankingIsSentToTheUserAsImageAndMessage() throws Exception {
        ChatServer server = TestServer.get();
        server.reset();
        String ann = server.createUser("ann", "pw1");
        String bob = server.createUser("bob", "pw1");
        for (int i = 0; i < 4; i++) {
            server.call(bob, "post_moment", "description", "m" + i, "file", upload(server, bob), "latitude", "1", "longitude", "1");
        }
        logIn("ann", ann);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MomentsGameActivity.class).putExtra("username", "bob");
        MomentsGameActivity game = Robolectric.buildActivity(MomentsGameActivity.class, start).setup().get();
        ViewGroup grid = (ViewGroup) game.findViewById(R.id.momentsGameFreeFlowContainer);
        View reset = game.findViewById(R.id.btnResetRanking);
        View submit = game.findViewById(R.id.btnSubmitRanking);
        TestServer.waitFor(() -> grid.getChildCount() == 4);

        grid.getChildAt(2).performClick();
        TestServer.waitFor(() -> rank(grid, 2) == R.drawable.rank1);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.GONE, submit.getVisibility());
        reset.performClick();
        TestServer.waitFor(() -> rank(grid, 2) != R.drawable.rank1);
        assertEquals(View.GONE, reset.getVisibility());

        for (int i = 0; i < 4; i++) grid.getChildAt(i).performClick();
        assertEquals(View.VISIBLE, submit.getVisibility());
        TestServer.waitFor(() -> rank(grid, 3) == R.drawable.rank4);
        View screen = game.getWindow().getDecorView(); // drawing the screen starts the thumbnails' loads
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        TestServer.waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.imgPic)).getDrawable().getIntrinsicWidth() <= 0) return false;
            }
            return true;
        });
        submit.performClick();
        TestServer.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent chat = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("ann has ranked your moments.", chat.getStringExtra("message"));
        assertTrue(new File(chat.getStringExtra("imageFilePath")).length() > 0);

        Robolectric.buildActivity(ChatDetailsActivity.class, chat).setup();
        TestServer.waitFor(() -> server.chats().size() == 1 && server.chats().get(0).messages.size() == 2);
        ChatServer.Chat sent = server.chats().get(0);
        assertTrue(sent.participants.contains("bob"));
        assertEquals("ann has ranked your moments.", sent.messages.get(0).message);
        assertNotNull(server.file(sent.messages.get(1).files.get(0)));
    }

    private static String upload(ChatServer server, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"m.jpg\"\r\n\r\n".getBytes());
            ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
            out.write("\r\n--XX--\r\n".getBytes());
        }
        String answer = new String(c.getInputStream().readAllBytes());
        return answer.replaceAll(".*\"file\":\"([^\"]+)\".*", "$1");
    }

    private static int rank(ViewGroup grid, int index) {
        Drawable badge = ((ImageView) grid.getChildAt(index).findViewById(R.id.imgRankOverlay)).getDrawable();
        boolean shown = badge instanceof BitmapDrawable && ((BitmapDrawable) badge).getBitmap() != null;
        return shown ? shadowOf(badge).getCreatedFromResId() : 0;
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
