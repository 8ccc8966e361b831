/*
 * Tests a user's own profile screen: each field's edit dialog saves to the test server and shows
 * the saved value, and the avatar and cover photos are uploaded, shown and removed. openOwnProfile
 * must run first in each test, since it logs in and fills the screen field that the field, value,
 * text and gallery helpers read. Edits go through open, which taps a view and returns the newest
 * dialog, and apply, which confirms it and waits until the screen shows the change. Photos are
 * real PNG files written with ImageIO and fed back as activity results.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.contacts.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    private ChatServer server;
    /**
     * Set by openOwnProfile; every helper that reads the screen depends on it.
     */
    private ProfileActivity screen;

    @Before
    public void setUp() {
        server = TestServer.get();
        server.reset();
    }

    @Test
    public void eachEditorSavesOnTheServerAndTheProfileShowsIt() {
        // ann starts with a name, ethnicity, region and a May birthday that the dialogs should
        // preload.
        openOwnProfile(server.createUser("ann", "pw", "name", "Ann Lee", "ethnicity", "Asian", "region", "Canada",
                "birthday", "1990-05-17"));

        MaterialDialog dialog = open(screen.findViewById(R.id.btnEditName));
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.txtDialogName);
        assertEquals("Ann Lee", name.getText().toString());
        // Builds 51 'x' characters; confirming keeps the dialog open and leaves the server's name
        // unchanged, so that length is rejected.
        name.setText(new String(new char[51]).replace('\0', 'x'));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Ann Lee", server.user("ann").get("name"));
        name.setText("Ann Bell");
        // A valid name is saved and shown in txtName.
        apply(dialog, () -> text(R.id.txtName).equals("Ann Bell"));

        dialog = open(screen.findViewById(R.id.btnEditGreeting));
        ((EditText) dialog.getCustomView().findViewById(R.id.txtDialogEditText)).setText("Hello all");
        // The greeting view puts a label before the text, so only its end is compared.
        apply(dialog, () -> text(R.id.txtGreeting).endsWith(" Hello all"));

        dialog = open(field(R.id.fieldAboutMe));
        ((EditText) dialog.getCustomView().findViewById(R.id.txtDialogAboutMe)).setText("I like tea");
        apply(dialog, () -> value(R.id.fieldAboutMe).equals("I like tea"));

        // Exactly 25 years back, so the age field reads "25 yrs old".
        LocalDate birthday = LocalDate.now().minusYears(25);
        dialog = open(field(R.id.fieldAge));
        DatePicker picker = (DatePicker) dialog.getCustomView().findViewById(R.id.dateDialogBirthdate);
        // DatePicker months are zero-based: the stored 1990-05-17 gives 4 for May.
        assertEquals(4, picker.getMonth());
        // getMonthValue is one-based, hence the minus one.
        picker.updateDate(birthday.getYear(), birthday.getMonthValue() - 1, birthday.getDayOfMonth());
        apply(dialog, () -> value(R.id.fieldAge).equals("25 yrs old"));
        // The server keeps the birthday in LocalDate.toString form, year-month-day.
        assertEquals(birthday.toString(), server.user("ann").get("birthday"));
        // Reopening the age editor shows the saved month and day; the negative button then closes
        // it.
        dialog = open(field(R.id.fieldAge));
        assertEquals(birthday.getMonthValue() - 1, picker.getMonth());
        assertEquals(birthday.getDayOfMonth(), picker.getDayOfMonth());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();

        dialog = open(field(R.id.fieldEthnicity));
        choose(dialog, R.id.spnDialogEthnicity, "Mixed");
        apply(dialog, () -> value(R.id.fieldEthnicity).equals("Mixed"));

        dialog = open(field(R.id.fieldRegion));
        choose(dialog, R.id.spnDialogCountry, "United States");
        choose(dialog, R.id.spnDialogRegion, "Ohio");
        // The shown region joins country and region with a comma and a space.
        apply(dialog, () -> value(R.id.fieldRegion).equals("United States, Ohio"));

        dialog = open(field(R.id.fieldInterests));
        ((EditText) dialog.getCustomView().findViewById(R.id.txtDialogInterest1)).setText("chess");
        ((EditText) dialog.getCustomView().findViewById(R.id.txtDialogInterest3)).setText("jazz");
        // The second interest box stays empty and is skipped both in the shown list and in the
        // stored value, where interests are joined by '|'.
        apply(dialog, () -> value(R.id.fieldInterests).equals("chess, jazz"));
        assertEquals("chess|jazz", server.user("ann").get("interest"));
    }

    @Test
    public void ethnicityIsSetForAUserWhoNeverHadOne() {
        // A user created with no profile fields, so the ethnicity is set from nothing.
        openOwnProfile(server.createUser("ann", "pw"));
        MaterialDialog dialog = open(field(R.id.fieldEthnicity));
        choose(dialog, R.id.spnDialogEthnicity, "Mixed");
        apply(dialog, () -> value(R.id.fieldEthnicity).equals("Mixed"));
        assertEquals("Mixed", server.user("ann").get("ethnicity"));
    }

    @Test
    public void photosAreUploadedSetShownAndRemoved() throws Exception {
        openOwnProfile(server.createUser("ann", "pw"));
        ImageView avatar = (ImageView) screen.findViewById(R.id.imgAvatar);
        ImageView cover = (ImageView) screen.findViewById(R.id.imgCover);

        avatar.performClick();
        // The avatar goes through a crop step after the gallery pick.
        pickFromGallery();
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The crop intent's "output" Uri names the file the crop should write, so the test writes
        // a 40-wide image there and returns RESULT_OK.
        image(((Uri) crop.getParcelableExtra("output")).getPath(), 40);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        // A width of 40 means the cropped file is shown, not the 80-wide gallery pick.
        TestServer.waitFor(() -> width(avatar) == 40);
        // The user's profPhoto holds the name of a file the server stored.
        assertNotNull(server.file((String) server.user("ann").get("profPhoto")));

        cover.performClick();
        pickFromGallery();
        // The cover starts no crop here: the 80-wide gallery image itself is shown.
        TestServer.waitFor(() -> width(cover) == 80);
        assertNotNull(server.file((String) server.user("ann").get("coverPhoto")));

        for (ImageView photo : new ImageView[]{avatar, cover}) {
            photo.performClick();
            ListView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
            // Taps the third option of the photo menu by building its row view and passing
            // position and id 2.
            options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
            // A negative width means the view no longer shows an image.
            TestServer.waitFor(() -> width(photo) < 0);
        }
        // Both photos are cleared on the server too.
        assertNull(server.user("ann").get("profPhoto"));
        assertNull(server.user("ann").get("coverPhoto"));
    }

    /**
     * Answers the gallery request started by the last tap with an 80-wide PNG written into the app
     * cache, passed as the result's data Uri.
     */
    private void pickFromGallery() throws Exception {
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        File picked = image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_1.png").getPath(), 80);
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static File image(String path, int width) throws Exception {
        // The new image is black and width by width/2 pixels, so 40 gives 40x20 and 80 gives
        // 80x40.
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png", new File(path));
        return new File(path);
    }

    /** Draws the view as the screen would (Ion loads on the first draw); the shown image's width, -1 for none. */
    private static int width(ImageView view) {
        // The 200x200 bitmap is only a draw target; the width read back is the drawable's own.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        return view.getDrawable().getIntrinsicWidth();
    }

    private void openOwnProfile(String token) {
        TestServer.logIn("ann", token);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", "ann");
        screen = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        // Waits for the own-profile edit controls to show before any test taps them.
        TestServer.waitFor(() -> screen.findViewById(R.id.btnEditName).getVisibility() == View.VISIBLE);
    }

    private static MaterialDialog open(View opener) {
        opener.performClick();
        // The tap must have opened a MaterialDialog, or the cast fails.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void apply(MaterialDialog dialog, BooleanSupplier shown) {
        // After confirming, the shown condition must hold and the dialog must have closed, so a
        // rejected edit fails here.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(shown);
        assertFalse(dialog.isShowing());
    }

    private static void choose(MaterialDialog dialog, int spinnerId, String item) {
        Spinner spinner = (Spinner) dialog.getCustomView().findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // If no item matches, the selection stays as it was; if several match, the last one
            // wins.
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
    }

    private View field(int id) {
        // Field rows share child ids, so the row id picks which edit button is meant.
        return screen.findViewById(id).findViewById(R.id.btnEditValue);
    }

    private String value(int id) {
        // The value text inside the row with this id.
        return ((TextView) screen.findViewById(id).findViewById(R.id.txtFieldValue)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
