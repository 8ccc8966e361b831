/*
 * Shows the Facebook sign-up layout and nothing else; all behaviour comes from BaseActivity, and
 * it keeps no state of its own.
 */
package com.lorbefen.chatapp.login;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

public class FacebookSignUpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_sign_up);
    }

}
