/*
 * Opens a profile screen for the user named in the "username" intent extra, which also becomes the
 * title. It passes that name, and a User decoded with Gson from the "user" extra when present, to
 * the layout's ProfileFragment, then starts loading the profile and the moments.
 */
package com.lorbefen.chatapp.contacts;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        String username = getIntent().getStringExtra("username");
        setTitle(username);

        ProfileFragment profileFragment = (ProfileFragment)getSupportFragmentManager().findFragmentById(R.id.profileFragment);
        profileFragment.setUsername(username);

        if (getIntent().hasExtra("user")) {
            String userJsonStr = getIntent().getStringExtra("user");
            profileFragment.setUser(new Gson().fromJson(userJsonStr, User.class));
        }

        // Both loads start only after the username and the optional user are set on the fragment,
        // so those values are already in place when they run.
        profileFragment.getProfile();
        profileFragment.getMoments();
    }
}
