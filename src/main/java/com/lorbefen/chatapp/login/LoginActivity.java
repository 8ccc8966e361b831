/*
 * Hosts the login layout and exposes the live instance through a static field. The field is set in
 * onCreate and cleared in onDestroy.
 */
package com.lorbefen.chatapp.login;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

/**
 * Hosts LoginFragment; loginActivity points at the live instance between onCreate and onDestroy.
 */
public class LoginActivity extends BaseActivity {

    public static LoginActivity loginActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Only this instance clears the field, so an older activity destroyed after a newer one's
        // onCreate leaves the newer pointer in place.
        if (loginActivity == this) {
            loginActivity = null;
        }
        super.onDestroy();
    }
}
