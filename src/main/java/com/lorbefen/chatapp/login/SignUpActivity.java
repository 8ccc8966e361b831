/*
 * Hosts SignUpFragment and gives it the User deserialized from the "user" extra. Without that
 * extra, the fragment keeps whatever user it has.
 */
package com.lorbefen.chatapp.login;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

/**
 * Hosts SignUpFragment, filled with the User gathered by the wizard ("user" extra, Gson JSON).
 */
public class SignUpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // The fragment is declared in the layout, so it exists once setContentView returns.
        SignUpFragment signUpFragment = (SignUpFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentSignUp);
        if (getIntent().hasExtra("user")) {
            signUpFragment.setUser(new Gson().fromJson(getIntent().getStringExtra("user"), User.class));
        }
    }
}
