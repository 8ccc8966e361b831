/*
 * Walks the club-creation wizard from the clubs tab: name, description, map location, profile
 * picture (cropped) and cover picture. It ends in the editor's Add button. Each step is first
 * clicked empty to read its warning dialog, then filled and left; next takes the intent the
 * previous activity started and builds the next one from it. The test then checks the club record
 * on the server and delivers the editor's result back to Home, whose list must show the new club.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.club.ClubCoverPicActivity;
import com.lorbefen.chatapp.club.ClubDescriptionActivity;
import com.lorbefen.chatapp.club.ClubEditActivity;
import com.lorbefen.chatapp.club.ClubLocationActivity;
import com.lorbefen.chatapp.club.ClubNameActivity;
import com.lorbefen.chatapp.club.ClubProfilePicActivity;
import com.lorbefen.chatapp.home.ClubsFragment;
import com.lorbefen.chatapp.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class CreateClubTest {
    private ChatServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void wizardCreatesTheClubOnTheServer() throws IOException {
        TestServer.logIn("alice", server.createUser("alice", "secret1"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.navItemsContainer)).getChildAt(1).performClick();
        // actionBtnRight2 on the clubs tab starts the first wizard step.
        home.findViewById(R.id.actionBtnRight2).performClick();

        Activity step = next(home, ClubNameActivity.class);
        assertEquals("Please enter club name.", warningFor(step, R.id.btnNext));
        ((EditText) step.findViewById(R.id.edtClubName)).setText("Chess");
        step.findViewById(R.id.btnNext).performClick();

        step = next(step, ClubDescriptionActivity.class);
        assertEquals("Please enter club description.", warningFor(step, R.id.btnNext));
        ((EditText) step.findViewById(R.id.edtClubDescription)).setText("Chess every Friday");
        step.findViewById(R.id.btnNext).performClick();

        step = next(step, ClubLocationActivity.class);
        // Pending main-looper work runs before the empty Next click, so the location step is fully
        // set up when its warning is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please selet club location.", warningFor(step, R.id.btnNext));
        View map = step.findViewById(R.id.fragmentMap);
        // The tap is 40 px right of and 20 px above the map's centre; the asserts further down
        // turn these offsets into degrees.
        tap(map, map.getWidth() / 2f + 40, map.getHeight() / 2f - 20);
        step.findViewById(R.id.btnNext).performClick();

        step = next(step, ClubProfilePicActivity.class);
        assertEquals("Please add club profile pic.", warningFor(step, R.id.btnNext));
        // The profile picture goes through the crop step and the cover picture does not.
        pickImage(step, true);
        step.findViewById(R.id.btnNext).performClick();

        step = next(step, ClubCoverPicActivity.class);
        pickImage(step, false);
        step.findViewById(R.id.btnDone).performClick();

        // The editor's start is recorded on home, not on the last step, so it is read from home's
        // shadow.
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        ClubEditActivity editor = Robolectric.buildActivity(ClubEditActivity.class, edit.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chess", ((TextView) editor.findViewById(R.id.txtClubName)).getText().toString());
        editor.findViewById(R.id.btnAdd).performClick();
        // Add finishes the editor only after the server answers, so waiting on isFinishing waits
        // for the save.
        TestServer.waitFor(editor::isFinishing);

        ChatServer.Club club = server.clubs().get(0);
        assertEquals("Chess every Friday", club.description);
        assertEquals("alice", club.owner);
        // At density 1 this is about 0.352 degrees per pixel. The 20 px up and 40 px right then
        // give about 7.03 latitude and 14.06 longitude, which means a map centred on 0,0.
        double degreesPerPixel = 360.0 / (256 * 4 * home.getResources().getDisplayMetrics().density);
        assertEquals(20 * degreesPerPixel, club.latitude, 0.01);
        assertEquals(40 * degreesPerPixel, club.longitude, 0.01);
        assertTrue(club.photo.endsWith(".jpg") && server.file(club.photo) != null);
        assertTrue(club.background.endsWith(".jpg") && server.file(club.background) != null);

        // Handing the editor's result code to home is what makes the clubs list reload; Chess is
        // expected as the second of two rows.
        shadowOf(home).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        ListView list = (ListView) ClubsFragment.activeClubsFragment.getView().findViewById(R.id.lstClubs);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Chess", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
    }

    /**
     * Checks the class of the next started activity, then builds that activity from the same
     * intent so its extras carry over.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicks while the step is still empty and returns the warning text; the dialog is dismissed
     * first so it does not stay open over later steps.
     */
    private static String warningFor(Activity step, int button) {
        step.findViewById(button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return dialog.getContentView().getText().toString();
    }

    /** The gallery answers with a picture; a cropping step answers with its cropped file. */
    private static void pickImage(Activity step, boolean cropped) throws IOException {
        step.findViewById(R.id.imgImg).performClick();
        File picture = new File(step.getCacheDir(), "IMG_1.jpg");
        write(picture);
        ShadowActivity.IntentForResult gallery = shadowOf(step).getNextStartedActivityForResult();
        shadowOf(step).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        if (cropped) {
            ShadowActivity.IntentForResult crop = shadowOf(step).getNextStartedActivityForResult();
            write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
            shadowOf(step).receiveResult(crop.intent, Activity.RESULT_OK, null);
        }
        // the upload's answer hides the progress overlay (it fades out)
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return step.findViewById(R.id.progressOverlay).getVisibility() == View.GONE;
        });
    }

    /**
     * An 8x8 bitmap saved as JPEG at quality 90 gives a small valid image; try-with-resources
     * closes the stream even when compress fails.
     */
    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
