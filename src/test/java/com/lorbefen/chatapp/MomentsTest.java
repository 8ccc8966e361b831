/*
 * Exercises the moments feature against the test server. It covers the home screen's moments tab
 * (navigation child 3), posting through the camera button, the per-moment dialog, a user's own
 * moments screen and the ranking game. setUp resets the server, clears the last known location and
 * logs in with the ann token. Moments are mostly created directly on the server through postBy.
 * The UI is read back through shown and item, which scan the caption views in the moments grid.
 * Several tests hold the server's monitor in a synchronized block to keep a reply pending while
 * the screen is checked in its waiting state.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.contacts.ProfileActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.moment.MomentsGameActivity;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.MomentsCache;
import com.lorbefen.chatapp.utils.LocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest {
    private ChatServer server;
    /**
     * Both fields hold the session tokens returned by createUser, not usernames. postBy and
     * server.call take them as the token argument.
     */
    private String ann, bob;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
        // The last known location is kept at class level in LocationUtils, so it is cleared here.
        // Otherwise a fix left by an earlier test would be present when a screen opens.
        LocationUtils.setLastKnownLatLng(null);
        // The logged-in user's record holds -6.2, 106.8, the coordinates the camera test later
        // finds on the new moment. The bob account is given gender m, which is why the female
        // filter in the feed test shows nothing.
        ann = server.createUser("ann", "pw1", "latitude", "-6.2", "longitude", "106.8");
        bob = server.createUser("bob", "pw1", "gender", "m");
        TestServer.logIn("ann", ann);
    }

    @Test
    public void tabShowsTheFeedAroundTheUserByFilterAndRefresh() {
        // The Monas moment is 0.03° of latitude and 0.02° of longitude from -6.2, 106.8, roughly
        // 3.3 km by 2.2 km, or about 4 km in all. The Tokyo moment at 35.7, 139.7 is thousands of
        // kilometres away, so the tighter distance filter keeps only Monas.
        postBy(bob, "Monas", "-6.17", "106.82");
        postBy(bob, "Tokyo", "35.7", "139.7");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        // With GPS disabled, the tab has no fix when it opens and shows the enable-location
        // message.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home;
        View tab;
        synchronized (server) { // the server answers only after the tab is open: no location yet
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            tab = openTab(home);
            assertEquals("Please enable location services\nto get moments.", ((TextView) tab.findViewById(R.id.txtEmpty)).getText().toString());
        }
        // Once a location is known, the left action button reloads the feed, which then lists both
        // moments.
        TestServer.waitFor(() -> LocationUtils.getLastKnownLatLng() != null);
        home.findViewById(R.id.actionBtnLeft1).performClick();
        TestServer.waitFor(() -> shown(tab).size() == 2 && ShadowDialog.getLatestDialog() != null);
        assertEquals("Upload 4 more moments and start to get your moments ranked by other users.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        // The filters stack. The distance choice keeps Monas. The female-only choice then hides it
        // and shows the empty view, because its poster is male. The male-and-female choice brings
        // back only Monas, not Tokyo, so the distance filter still applies.
        filter(home, R.id.rdoDistance10);
        TestServer.waitFor(() -> shown(tab).toString().equals("[Monas]"));

        View empty = tab.findViewById(R.id.txtEmptyMoments);
        filter(home, R.id.rdoFemale); // no moment matches
        TestServer.waitFor(() -> shown(tab).isEmpty() && empty.getVisibility() == View.VISIBLE);
        filter(home, R.id.rdoMaleFemale);
        TestServer.waitFor(() -> shown(tab).toString().equals("[Monas]"));

        // Kota Tua at -6.13, 106.81 is about 0.07° of latitude, roughly 8 km, from the user, so
        // the refresh must add it next to Monas. The names come sorted because shown returns a
        // TreeSet.
        postBy(bob, "Kota Tua", "-6.13", "106.81");
        home.findViewById(R.id.actionBtnLeft1).performClick();
        TestServer.waitFor(() -> shown(tab).toString().equals("[Kota Tua, Monas]"));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, new MomentsCache(home).getCacheMoments().size()); // the refreshed page is cached
    }

    @Test
    public void cameraButtonPostsThePickedPhotoWithDescriptionAndLocation() throws Exception {
        // home() returns only once a location with a non-zero latitude is known, so the post can
        // carry coordinates.
        HomeActivity home = home();
        View tab = openTab(home);
        // The right action button starts a picker for a result. post answers that request with a
        // photo and fills in the dialog.
        home.findViewById(R.id.actionBtnRight2).performClick();
        post(home, "At the beach");
        TestServer.waitFor(() -> shown(tab).toString().equals("[At the beach]"));
        // The coordinates are compared within 1e-9 against those stored on the user's record in
        // setUp. The server's stored copy of the image must be non-empty.
        ChatServer.Moment moment = server.moments().get(0);
        assertEquals("ann", moment.username);
        assertEquals(-6.2, moment.latitude, 1e-9);
        assertEquals(106.8, moment.longitude, 1e-9);
        assertTrue(server.file(moment.images.get(0)).length > 0);
    }

    @Test
    public void momentDialogLikesCommentsReportsAndDeletes() {
        postBy(ann, "Mine", "-6.2", "106.8");
        postBy(bob, "Bob's", "-6.2", "106.8");
        // server.moments() lists the moments in posting order here, so index 1 is the second
        // user's moment.
        ChatServer.Moment bobs = server.moments().get(1);
        View tab = openTab(home());
        // The grid fills only after the server replies, so the test waits for the item before
        // clicking it.
        TestServer.waitFor(() -> item(tab, "Bob's") != null);

        item(tab, "Bob's").performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView likes = (TextView) dialog.findViewById(R.id.txtLikesCount);
        // The like button toggles. The first click makes the count text start with "1 " and the
        // second brings it back to "0 ", and the server's likes set follows each change.
        TextView like = (TextView) dialog.findViewById(R.id.btnLike);
        like.performClick();
        TestServer.waitFor(() -> likes.getText().toString().startsWith("1 "));
        assertTrue(bobs.likes.contains("ann"));
        like.performClick();
        TestServer.waitFor(() -> likes.getText().toString().startsWith("0 "));
        assertTrue(bobs.likes.isEmpty());

        ((EditText) dialog.findViewById(R.id.txtComment)).setText("Nice view");
        dialog.findViewById(R.id.btnSendComment).performClick();
        ListView comments = (ListView) dialog.findViewById(R.id.lstMomentComments);
        TestServer.waitFor(() -> comments.getCount() == 1);
        // getView is called with a null convertView so the adapter builds a fresh row to read.
        // Each server comment is an array whose index 2 holds the text.
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Nice view", ((TextView) row.findViewById(R.id.txtComment)).getText().toString());
        assertEquals("Nice view", bobs.comments.get(0)[2]);

        // On another user's moment the button reads "report". Confirming adds that moment to the
        // user's hiddenMoments on the server instead of deleting it, so only Mine stays in the
        // grid.
        TextView report = (TextView) dialog.findViewById(R.id.btnDeleteMoment);
        assertEquals("report", report.getText().toString());
        report.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> shown(tab).toString().equals("[Mine]"));
        assertTrue(server.user("ann").get("hiddenMoments").toString().contains("" + bobs.momentId));

        // On the user's own moment the same button reads "delete". Confirming removes the moment
        // from the server, leaving the reported one as the single remaining moment.
        item(tab, "Mine").performClick();
        assertEquals("delete", report.getText().toString());
        report.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> shown(tab).isEmpty());
        assertEquals(1, server.moments().size());
    }

    @Test
    public void profileOpensTheUsersMomentsWhereTheOwnerPosts() throws Exception {
        // This moment sits at 1, 1, far from the fix set next, yet the owner's moments screen
        // still lists it.
        postBy(bob, "Bob's", "1", "1");
        LocationUtils.setLastKnownLatLng(new LatLng(-6.2, 106.8)); // the device's fix

        UserMomentsActivity bobs = userMoments("bob");
        TestServer.waitFor(() -> shown(bobs.findViewById(android.R.id.content)).toString().equals("[Bob's]"));
        // On another user's moments screen the post button is disabled. The owner's screen posts
        // through it just below.
        assertFalse(bobs.findViewById(R.id.actionBtnRight2).isEnabled());

        UserMomentsActivity mine = userMoments("ann");
        TestServer.waitFor(() -> mine.findViewById(R.id.txtEmptyMoments).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.actionBtnRight2).performClick();
        post(mine, "Me");
        TestServer.waitFor(() -> shown(mine.findViewById(android.R.id.content)).toString().equals("[Me]"));
        // The index is 1 because the other user's moment was posted first.
        assertEquals("ann", server.moments().get(1).username);
    }

    @Test
    public void gameRanksByTapsAndSendsTheRankingToTheUsersChat() throws Exception {
        // Four moments are posted, each with a real uploaded image, because the game draws their
        // thumbnails and sends an image file. upload() returns the server's file reference.
        for (int i = 0; i < 4; i++) {
            server.call(bob, "post_moment", "description", "m" + i, "file", upload(), "latitude", "1", "longitude", "1");
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MomentsGameActivity.class).putExtra("username", "bob");
        MomentsGameActivity game = Robolectric.buildActivity(MomentsGameActivity.class, start).setup().get();
        ViewGroup grid = (ViewGroup) game.findViewById(R.id.momentsGameFreeFlowContainer);
        View reset = game.findViewById(R.id.btnResetRanking);
        View submit = game.findViewById(R.id.btnSubmitRanking);
        TestServer.waitFor(() -> grid.getChildCount() == 4);

        // Clicking a tile gives it the next rank. After one click, tile 2 shows rank1 and the
        // reset button appears, while submit stays hidden with one of four tiles ranked.
        grid.getChildAt(2).performClick();
        TestServer.waitFor(() -> rank(grid, 2) == R.drawable.rank1);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.GONE, submit.getVisibility());
        reset.performClick();
        TestServer.waitFor(() -> rank(grid, 2) == 0);
        assertEquals(View.GONE, reset.getVisibility());

        // After the reset, clicking tiles 0 to 3 in order ranks them 1 to 4, so tile 3 must show
        // rank4.
        for (int i = 0; i < 4; i++) grid.getChildAt(i).performClick();
        TestServer.waitFor(() -> rank(grid, 3) == R.drawable.rank4);
        View screen = game.getWindow().getDecorView(); // drawing the screen starts the thumbnails' loads
        // The bitmap is sized to the decor view. Each ImageView must then get a drawable with a
        // positive intrinsic width.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        TestServer.waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.imgPic)).getDrawable().getIntrinsicWidth() <= 0) return false;
            }
            return true;
        });
        submit.performClick();
        // Submitting starts the chat screen for a result. Its imageFilePath extra must name a
        // non-empty file.
        TestServer.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent chat = shadowOf(game).getNextStartedActivityForResult().intent;
        assertTrue(new File(chat.getStringExtra("imageFilePath")).length() > 0);

        // Starting the chat screen from that intent must create one chat with the ranked user,
        // holding two messages: a text naming the ranker and a message carrying an image file.
        Robolectric.buildActivity(ChatDetailsActivity.class, chat).setup();
        TestServer.waitFor(() -> server.chats().size() == 1 && server.chats().get(0).messages.size() == 2);
        ChatServer.Chat sent = server.chats().get(0);
        assertTrue(sent.participants.contains("bob"));
        assertEquals("ann has ranked your moments.", sent.messages.get(0).message);
        assertTrue(server.file(sent.messages.get(1).files.get(0)).length > 0);
    }

    @Test
    public void gameBackLeavesWithoutANewSearch() {
        postBy(bob, "m0", "1", "1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MomentsGameActivity.class).putExtra("username", "bob");
        MomentsGameActivity game = Robolectric.buildActivity(MomentsGameActivity.class, start).setup().get();
        ViewGroup grid = (ViewGroup) game.findViewById(R.id.momentsGameFreeFlowContainer);
        TestServer.waitFor(() -> grid.getChildCount() == 1);
        // The overlay is read only after the grid has its one tile, once the first search has
        // answered.
        View overlay = game.findViewById(R.id.progressOverlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the overlay's hide animation ends
        assertEquals(View.GONE, overlay.getVisibility());

        game.findViewById(R.id.actionBtnLeft1).performClick();
        assertTrue(game.isFinishing());
        assertEquals(View.GONE, overlay.getVisibility()); // no "Searching Moments..." for the closed screen
    }

    @Test
    public void refreshRightAfterALoadKeepsTheOverlayUntilItsAnswer() {
        postBy(bob, "Monas", "-6.17", "106.82");
        HomeActivity home = home();
        View tab = openTab(home);
        TestServer.waitFor(() -> shown(tab).size() == 1);
        View overlay = tab.findViewById(R.id.progressOverlay);
        synchronized (server) { // the refresh's answer is pending
            home.findViewById(R.id.actionBtnLeft1).performClick(); // while the first load's overlay fades out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // One second on, the first load's overlay fade would be over, yet the held refresh
            // must keep the overlay visible.
            assertEquals(View.VISIBLE, overlay.getVisibility());
        }
        // Each poll moves the main looper on by a second so the hide animation can finish once the
        // reply arrives.
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return overlay.getVisibility() == View.GONE;
        });
    }

    @Test
    public void failedPostReopensItsDialogAndTheRetryPostsThePhoto() throws Exception {
        // The owner's moments screen starts out empty before the first post is tried.
        UserMomentsActivity mine = userMoments("ann");
        TestServer.waitFor(() -> mine.findViewById(R.id.txtEmptyMoments).getVisibility() == View.VISIBLE);
        View overlay = mine.findViewById(R.id.progressOverlay);
        mine.findViewById(R.id.actionBtnRight2).performClick();
        ChatApp.getApp().setToken("expired"); // the upload fails
        post(mine, "Me");
        // After a failed post the dialog shows again, so every retry clicks the same dialog's
        // positive button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestServer.waitFor(dialog::isShowing);

        ChatApp.getApp().setToken(ann); // the upload succeeds, but no location is known yet
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(dialog::isShowing);
        // A missing location is reported by a toast, the dialog comes back, and the overlay must
        // be gone a second later.
        assertEquals("Current location isn't captured yet.\nPlease try again a little later", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay.getVisibility());

        LocationUtils.setLastKnownLatLng(new LatLng(-6.2, 106.8));
        synchronized (server) { // the upload succeeds, but the session expires before the post
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            ChatApp.getApp().setToken("expired");
        }
        // No moment exists after this attempt, so the post failed even though the upload went
        // through.
        TestServer.waitFor(dialog::isShowing);
        assertEquals(0, server.moments().size());

        ChatApp.getApp().setToken(ann);
        // The last retry, with the valid token and a known location, posts the moment with its
        // description and a stored photo.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> server.moments().size() == 1);
        assertEquals("Me", server.moments().get(0).name);
        assertTrue(server.file(server.moments().get(0).images.get(0)).length > 0);
    }

    /**
     * Posts directly on the server under the given token, passing "x.jpg" as the file instead of a
     * reference returned by upload().
     */
    private void postBy(String token, String description, String latitude, String longitude) {
        server.call(token, "post_moment", "description", description, "file", "x.jpg", "latitude", latitude, "longitude", longitude);
    }

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A fix with latitude 0 does not count, so the returned screen always has a non-zero
        // location.
        TestServer.waitFor(() -> LocationUtils.getLastKnownLatLng() != null && LocationUtils.getLastKnownLatLng().latitude != 0);
        return home;
    }

    private static View openTab(HomeActivity home) {
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(3).performClick();
        // Returns the fragment's root view so tests search this tab's own grid, empty view and
        // overlay.
        return home.getHomeTabNavigation().getTabs().get(3).getFragment().getView();
    }

    private static UserMomentsActivity userMoments(String username) {
        // Reaches the moments screen the way the app does: the profile's moments row starts it,
        // and the captured intent is used to build it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", username);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.llMoments).performClick();
        return Robolectric.buildActivity(UserMomentsActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    /** The gallery answers the camera button's pick with a photo; the post dialog is filled in and sent. */
    private static void post(Activity screen, String description) throws Exception {
        // A 64×48 JPEG written to the cache directory is returned as the RESULT_OK data URI. The
        // result goes to the for-result request the button just made, which is popped here.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        MaterialDialog post = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) post.getCustomView().findViewById(R.id.txtMomentDescription)).setText(description);
        post.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private String upload() throws Exception {
        // Uploads a 60×60 JPEG to /api/upload as multipart form data with boundary XX, authorized
        // with the bob token. A regular expression then takes the "file" value from the reply.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + bob);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        try (OutputStream out = c.getOutputStream()) {
            // The part headers and the closing --XX-- are written around the image bytes, each
            // line ending in CRLF as multipart requires.
            out.write("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"m.jpg\"\r\n\r\n".getBytes());
            ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
            out.write("\r\n--XX--\r\n".getBytes());
        }
        return new String(c.getInputStream().readAllBytes()).replaceAll(".*\"file\":\"([^\"]+)\".*", "$1");
    }

    /** Opens the filter dialog from the tab's filter button, picks one choice and applies it. */
    private static void filter(HomeActivity home, int choice) {
        home.findViewById(R.id.actionBtnRight1).performClick();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Choices are views in the dialog's custom view. The clicked one is selected before the
        // positive button applies it.
        filter.getCustomView().findViewById(choice).performClick();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static Set<String> shown(View screen) {
        // Captions go into a TreeSet, so duplicates merge and toString is sorted, for example
        // "[Kota Tua, Monas]"; an empty grid gives an empty set.
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.momentsFreeFlowContainer);
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtSubtitleCenter)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first tile whose caption matches, or null, which the waits use to tell that the
     * grid is not filled yet.
     */
    private static View item(View screen, String name) {
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.momentsFreeFlowContainer);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.txtSubtitleCenter)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the resource id the rank badge was created from. It returns 0 when the badge is not
     * a BitmapDrawable with a bitmap, which is how an unranked tile reads after a reset.
     */
    private static int rank(ViewGroup grid, int index) {
        Drawable badge = ((ImageView) grid.getChildAt(index).findViewById(R.id.imgRankOverlay)).getDrawable();
        boolean shown = badge instanceof BitmapDrawable && ((BitmapDrawable) badge).getBitmap() != null;
        return shown ? shadowOf(badge).getCreatedFromResId() : 0;
    }
}
