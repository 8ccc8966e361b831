/*
 * Tests account creation against the test ChatServer, reset before each test. The first test walks
 * the sign-up wizard from the login screen; click opens each step from the Intent the previous one
 * started. SignUpActivity then sends the collected user, and its result makes the login screen log
 * in. The others open SignUpActivity with a JSON user, to see the server refuse a taken username
 * and a retry succeed, and FacebookSignUpActivity with a Facebook uid; each checks the user stored
 * on the server and the result returned.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.login.SignUpActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.login.FacebookSignUpActivity;
import com.lorbefen.chatapp.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final ChatServer server = TestServer.get();

    @Before
    public void setUp() {
        server.reset();
    }

    @Test
    public void wizardRegistersTheUserAndTheLoginScreenLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen's sign-up button opens the first step; Next with an empty username sets
        // an error on that field.
        Activity step = click(login, R.id.btnSignUp);
        step.findViewById(R.id.btnNext).performClick();
        assertEquals("Username cannot be empty", ((TextView) step.findViewById(R.id.txtUsername)).getError());

        type(step, R.id.txtUsername, "carol99");
        step = click(step, R.id.btnNext);
        type(step, R.id.txtPassword, "secret1");
        type(step, R.id.txtVerifyPassword, "secret1");
        step = click(step, R.id.btnNext);
        type(step, R.id.txtEmail, "carol@example.com");
        type(step, R.id.txtVerifyEmail, "carol@example.com");
        step = click(step, R.id.btnNext);
        type(step, R.id.txtFirstName, "Carol");
        type(step, R.id.txtLastName, "King");
        step = click(step, R.id.btnNext);
        ((DatePicker) step.findViewById(R.id.dateBirthdate)).updateDate(1990, 4, 17);
        step = click(step, R.id.btnNext);
        ((Spinner) step.findViewById(R.id.spnEthnicity)).setSelection(2);
        String ethnicity = ((Spinner) step.findViewById(R.id.spnEthnicity)).getSelectedItem().toString();
        step = click(step, R.id.btnNext);
        // Next without a gender shows a toast and starts no step.
        step.findViewById(R.id.btnNext).performClick();
        assertEquals("You must choose a gender", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(step).getNextStartedActivity());
        ((RadioGroup) step.findViewById(R.id.rdoGrpGender)).check(R.id.rdoFemale);
        step = click(step, R.id.btnNext);
        // The server stores the two choices joined as "United States, Texas".
        select(step, R.id.spnCountry, "United States");
        select(step, R.id.spnRegion, "Texas");
        step = click(step, R.id.btnNext);
        step.findViewById(R.id.chkTermsAndConditions).performClick();
        step.findViewById(R.id.btnDone).performClick();

        // Done leaves a SignUpActivity request, started for a result, on the login screen; the
        // sign-up screen is built from that request's Intent.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        Activity signUp = Robolectric.buildActivity(SignUpActivity.class, request.intent).setup().get();
        signUp.findViewById(R.id.btnSignUp).performClick();
        // A refused sign-up leaves the screen open, so finishing shows the server accepted the
        // user.
        TestServer.waitFor(signUp::isFinishing);

        Map<String, Object> user = server.user("carol99");
        assertEquals("secret1", user.get("password"));
        assertEquals("carol@example.com", user.get("email"));
        // First and last name are stored joined by a space.
        assertEquals("Carol King", user.get("name"));
        assertEquals("1990-05-17", user.get("birthday"));
        assertEquals(ethnicity, user.get("ethnicity"));
        assertEquals("f", user.get("gender"));
        assertEquals("United States, Texas", user.get("region"));

        // Hands the sign-up screen's result code and Intent to the login screen as the answer to
        // its request; the login screen then sets the current user and starts HomeActivity.
        shadowOf(login).receiveResult(request.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        TestServer.waitFor(() -> ChatApp.getApp().getCurrentUser() != null);
        assertEquals("Carol King", ChatApp.getApp().getCurrentUser().getName());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The existing carol99 makes the first attempt fail; manual location is stored as on before
     * the screen opens.
     */
    @Test
    public void signUpScreenShowsTheServersRefusalAndFinishesWithManualLocationOn() {
        server.createUser("carol99", "secret0");
        SettingsPreferences settings = new SettingsPreferences(RuntimeEnvironment.getApplication());
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION, "true");
        settings.save();
        User user = new User();
        user.setUsername("carol99");
        user.setPassword("secret1");
        user.setEmail("carol@example.com");
        user.setName("Carol King");
        // The screen takes its user as Gson JSON in the "user" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class).putExtra("user", new Gson().toJson(user));
        Activity screen = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnSignUp).performClick();
        // Waits for any toast, then checks it carries the server's refusal.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Username is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Editing the username on the same screen and pressing again retries as carol98.
        type(screen, R.id.txtUsername, "carol98");
        screen.findViewById(R.id.btnSignUp).performClick();
        TestServer.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("carol@example.com", server.user("carol98").get("email"));
    }

    /**
     * The uid and accessToken come in as extras; the uid is stored on the server as facebookUid,
     * and the result Intent carries the new username and password.
     */
    @Test
    public void facebookSignUpCreatesTheUserAndAnswersWithTheLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookSignUpActivity.class)
                .putExtra("uid", "fb-1001").putExtra("accessToken", "fb-token");
        Activity screen = Robolectric.buildActivity(FacebookSignUpActivity.class, intent).setup().get();
        type(screen, R.id.txtUsername, "dave99");
        type(screen, R.id.txtPassword, "secret2");
        type(screen, R.id.txtVerifyPassword, "secret2");
        screen.findViewById(R.id.chkTermsAndConditions).performClick();
        screen.findViewById(R.id.btnSignUp).performClick();
        TestServer.waitFor(screen::isFinishing);

        assertEquals("fb-1001", server.user("dave99").get("facebookUid"));
        assertEquals("secret2", server.user("dave99").get("password"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("dave99", shadowOf(screen).getResultIntent().getStringExtra("username"));
        assertEquals("secret2", shadowOf(screen).getResultIntent().getStringExtra("password"));
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Selects the item whose text equals item; with duplicates the last one wins, and with no
     * match the selection stays as it was.
     */
    private static void select(Activity screen, int id, String item) {
        Spinner spinner = (Spinner) screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
    }

    /** Clicks the button and opens the screen it started. */
    private static Activity click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
