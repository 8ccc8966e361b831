/*
 * Login screen. The login button checks the fields and sends a login request; on success it saves
 * the token, user and credentials and opens the home screen. The sign-up button starts the sign-up
 * wizard with an empty User. The Facebook button opens a Facebook session, fetches the user id and
 * starts the Facebook sign-up for request 100. A request-100 result fills both fields and logs in;
 * any other result goes to the Facebook session.
 */
package com.lorbefen.chatapp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Logs in with username and password, and starts the sign-up wizard or the Facebook sign-up.
 * Both sign-ups answer request 100 with the new "username" and "password", which then log in.
 */
public class LoginFragment extends BaseFragment {

    /**
     * The live login fragment; the wizard's last step starts SignUpActivity from its activity.
     */
    public static LoginFragment activeLoginFragment = null;

    /**
     * Request code that links the Facebook sign-up result to onActivityResult.
     */
    public static final int REQUEST_SIGN_UP = 100;

    private MaterialEditText txtUsername, txtPassword;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeLoginFragment = this;
    }

    @Override
    public void onDestroy() {
        // Only this instance clears the static field, so a newer fragment created earlier keeps
        // its reference.
        if (activeLoginFragment == this) {
            activeLoginFragment = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtUsername = (MaterialEditText) view.findViewById(R.id.txtUsername);
        txtPassword = (MaterialEditText) view.findViewById(R.id.txtPassword);

        // The last username saved by a successful login is filled in.
        String username = new SettingsPreferences(getActivity().getApplicationContext())
                .getPreference(SettingsPreferences.SETTINGS_KEY_USERNAME);
        if (username != null) {
            txtUsername.setText(username);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                String username = txtUsername.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();
                // Username is checked before password, so only the first empty field shows an
                // error and gets focus.
                if (username.isEmpty()) {
                    txtUsername.setError("Username cannot be empty");
                    txtUsername.requestFocus();
                } else if (password.isEmpty()) {
                    txtPassword.setError("Password cannot be empty");
                    txtPassword.requestFocus();
                } else {
                    login(username, password);
                }
                break;
            case R.id.btnSignUp:
                Intent i = new Intent(getActivity(), SignUpUsernameActivity.class);
                // The wizard starts from an empty User serialized with Gson; each step passes it
                // on under "user".
                i.putExtra("user", new Gson().toJson(new User()));
                getBaseActivity().startActivity(i, true);
                break;
            case R.id.btnFacebook:
                loginWithFacebook();
                break;
        }
    }

    public void login(final String username, final String password) {
        // The overlay is hidden in onPostExecute, which runs after success and after failure.
        showProgressOverlay("Logging in...");
        new Service.LoginService(getBaseActivity(), username, password).execute(new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                // The token and user are read from the "data" object of the JSON response.
                String token = JsonPath.compile("$.data.token").read(result, String.class);
                User user = JsonPath.compile("$.data.user").read(result, User.class);

                SettingsPreferences settings = new SettingsPreferences(ChatApp.getApp());
                settings.setPreference(SettingsPreferences.SETTINGS_KEY_TOKEN, token);
                settings.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new Gson().toJson(user));
                // Username and password are saved together with the token; the username is used to
                // prefill this screen later.
                settings.setPreference(SettingsPreferences.SETTINGS_KEY_USERNAME, username);
                settings.setPreference(SettingsPreferences.SETTINGS_KEY_PASSWORD, password);
                settings.save();

                // The token and user are also set on the app object, so code running now uses them
                // without reading preferences.
                ChatApp.getApp().setToken(token);
                ChatApp.getApp().setUser(user);

                // The login activity is finished so that back from home does not return here.
                getBaseActivity().startActivity(new Intent(getActivity(), HomeActivity.class), true);
                getBaseActivity().finish();
            }

            @Override
            public void onFail(String message) {
                // The application context is used because the fragment may no longer be attached
                // when the answer arrives.
                Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostExecute() {
                hideProgressOverlay();
            }
        });
    }

    /**
     * Opens a Facebook session, asks for the user's id and hands it with the access token to
     * FacebookSignUpActivity.
     */
    private void loginWithFacebook() {
        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                // Only an opened session triggers the profile request; other states toast the
                // exception if there is one and are otherwise ignored.
                if (state == SessionState.OPENED) {
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // The profile request is asynchronous, so it stops if Facebook
                            // returned no user or the fragment has been detached.
                            if (user == null || getActivity() == null) {
                                return;
                            }
                            Intent i = new Intent(getActivity(), FacebookSignUpActivity.class);
                            i.putExtra("uid", user.getId());
                            i.putExtra("accessToken", session.getAccessToken());
                            getBaseActivity().startActivityForResult(i, REQUEST_SIGN_UP, true);
                        }
                    }).executeAsync();
                } else if (exception != null) {
                    Toast.makeText(ChatApp.getApp(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_UP) {
            // A cancelled sign-up, or one with no data, changes nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String username = data.getStringExtra("username");
                String password = data.getStringExtra("password");
                txtUsername.setText(username);
                txtPassword.setText(password);
                login(username, password);
            }
        } else if (Session.getActiveSession() != null) {
            // Other request codes go to the active Facebook session, which needs them to finish
            // opening after its login screen.
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }
}
