/*
 * Hosts a user's moments fragment, set up from the intent's username and momentId extras. While
 * resumed it keeps a static reference to itself, so other code can reach the foreground instance
 * through getForegroundUserMoments and open a moment with setMomentId.
 */
package com.lorbefen.chatapp.moment;

import android.os.Bundle;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.guiang.chatapp.indonesia.R;

public class UserMomentsActivity extends BaseActivity {
    public UserMomentsFragment userMomentsFragment;
    /**
     * Set in onResume and cleared in onPause, so it is null whenever no instance is in the
     * foreground.
     */
    private static UserMomentsActivity foregroundUserMoments;

    public static UserMomentsActivity getForegroundUserMoments() {
        return foregroundUserMoments;
    }

    public static void setForegroundUserMoments(UserMomentsActivity foregroundUserMoments) {
        UserMomentsActivity.foregroundUserMoments = foregroundUserMoments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_moments);

        boolean gcm = getIntent().getBooleanExtra("gcm", false);

        if (gcm && HomeActivity.getHomeActivity() == null) {
            //only store app open time if activity was started by notif and home activity was not initiated yet
            ChatApp.getApp().storeAppOpenTime();
        }

        String username = getIntent().getStringExtra("username");
        // Defaults to 0 when the extra is absent, and is passed unchanged to getMoments.
        int momentId = getIntent().getIntExtra("momentId", 0);

        setTitle(username); //set username as activity title

        // The fragment is declared in the layout, so it exists after setContentView; its username
        // is set before getMoments runs.
        userMomentsFragment = (UserMomentsFragment) getSupportFragmentManager().findFragmentById(R.id.userMomentsFragment);
        userMomentsFragment.setUsername(username);
        userMomentsFragment.getMoments(true, momentId);
    }

    public void setMomentId(int momentId) {
        userMomentsFragment.showMomentDialog(momentId);
    }

    @Override
    public void onResume(){
        super.onResume();
        setForegroundUserMoments(this);
    }

    @Override
    public void onPause(){
        // The reference is cleared before the superclass pause.
        setForegroundUserMoments(null);
        super.onPause();
    }
}
