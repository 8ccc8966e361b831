/*
 * Covers the account screen's email, password and delete-account dialogs against the test server.
 * setUp resets the server, logs in a user who has an email and saves that user's password in the
 * settings before the screen is built. open clicks a row and keeps its dialog in the dialog field,
 * which type and apply then work on. apply fills two fields, presses the positive button and
 * returns the error on the first field, so each rule is checked through the field that carries its
 * message.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.settings.MyAccountActivity;
import com.lorbefen.chatapp.ui.KeyValueButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    private final ChatServer server = TestServer.get();
    private MyAccountActivity screen;
    private MaterialDialog dialog;

    @Before
    public void setUp() {
        server.reset();
        String token = server.createUser("fred99", "secret4", "email", "fred@example.com");
        TestServer.logIn("fred99", token).setEmail("fred@example.com");
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_PASSWORD, "secret4");
        settings.save();
        screen = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
    }

    @Test
    public void changeEmailChecksTheInputAndStoresIt() {
        open(R.id.kvEmail);
        // The rules are checked in order: empty, then format, then match. The third call names the
        // verify field first, so the mismatch error is read from there.
        assertEquals("New email cannot be empty", apply(R.id.txtDialogEmail, "", R.id.txtDialogVerifyEmail, ""));
        assertEquals("New email must be valid", apply(R.id.txtDialogEmail, "fred.example.com", R.id.txtDialogVerifyEmail, ""));
        assertEquals("Emails must match", apply(R.id.txtDialogVerifyEmail, "fred@example.org", R.id.txtDialogEmail, "fred@example.net"));
        apply(R.id.txtDialogEmail, "fred@example.net", R.id.txtDialogVerifyEmail, "fred@example.net");
        // A valid matching pair closes the dialog. The server and the row then both show the new
        // address.
        TestServer.waitFor(() -> !dialog.isShowing());
        assertEquals("fred@example.net", server.user("fred99").get("email"));
        assertEquals("fred@example.net", ((KeyValueButton) screen.findViewById(R.id.kvEmail)).getValue());
    }

    @Test
    public void changePasswordChecksTheInputAndTheNewOneLogsIn() {
        open(R.id.kvPassword);
        // A wrong current password is reported on the current-password field even though a new
        // password was given.
        assertEquals("wrong password", apply(R.id.txtDialogCurrentPassword, "secret0", R.id.txtDialogNewPassword, "secret5"));
        assertEquals("New Password cannot be empty", apply(R.id.txtDialogNewPassword, "", R.id.txtDialogCurrentPassword, "secret4"));
        // The new password is typed on its own because the next apply sets only the verify and
        // current fields.
        type(R.id.txtDialogNewPassword, "secret5");
        assertEquals("Password must match", apply(R.id.txtDialogVerifyNewPassword, "secret6", R.id.txtDialogCurrentPassword, "secret4"));
        apply(R.id.txtDialogVerifyNewPassword, "secret5", R.id.txtDialogCurrentPassword, "secret4");
        TestServer.waitFor(() -> !dialog.isShowing());
        // Logging in with a null token and the new password shows that the server changed it.
        assertNotNull(server.call(null, "login", "username", "fred99", "password", "secret5"));
    }

    @Test
    public void deleteAccountNeedsThePassword() {
        // A confirmation dialog comes first. After its positive button, the password dialog is the
        // latest one and becomes dialog.
        screen.findViewById(R.id.kvDeleteAccount).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Both ids name the same field, so apply types into it twice and reads its error.
        assertEquals("wrong password", apply(R.id.txtDialogCurrentPassword, "secret0", R.id.txtDialogCurrentPassword, "secret0"));
        assertNotNull(server.user("fred99"));

        apply(R.id.txtDialogCurrentPassword, "secret4", R.id.txtDialogCurrentPassword, "secret4");
        TestServer.waitFor(screen::isFinishing);
        // Deleting removes the user from the server, clears the app's token and starts the login
        // screen.
        assertNull(server.user("fred99"));
        assertNull(ChatApp.getApp().getToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private void open(int row) {
        screen.findViewById(row).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * Works on whichever dialog was stored last by open or by the test itself.
     */
    private void type(int field, String text) {
        ((TextView) dialog.getCustomView().findViewById(field)).setText(text);
    }

    /** Types into two fields, presses "apply" and answers the first field's error. */
    private CharSequence apply(int field, String text, int other, String otherText) {
        type(other, otherText);
        type(field, text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        CharSequence error = ((TextView) dialog.getCustomView().findViewById(field)).getError();
        // A null error means the field passed validation. Otherwise the error is turned into a
        // String so assertEquals can compare it with a literal.
        return error == null ? null : error.toString();
    }
}
