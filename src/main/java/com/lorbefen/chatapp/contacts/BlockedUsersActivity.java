package com.lorbefen.chatapp.contacts;

import android.os.Bundle;
import android.view.View;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

/**
 * Hosts BlockedUsersFragment, which shows the back button but leaves its click to this activity.
 */
public class BlockedUsersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        setTitle("Blocked Users");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // actionBtnLeft1 is the back button shown by the fragment; other ids are left to super.
        if (v.getId() == R.id.actionBtnLeft1) {
            onBackPressed();
        }
    }
}
