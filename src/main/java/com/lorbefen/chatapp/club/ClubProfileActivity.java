/*
 * Hosts ClubProfileFragment for the club id given in the intent and connects the action bar's left
 * buttons to back and refresh. While resumed it stores itself in a static field, so other code can
 * reach the visible club profile. When opened with "gcm" set to true while no HomeActivity exists,
 * it first records the app open time.
 */
package com.lorbefen.chatapp.club;

import android.os.Bundle;
import android.view.View;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.guiang.chatapp.indonesia.R;

public class ClubProfileActivity extends BaseActivity {

    private ClubProfileFragment clubProfileFragment;

    /**
     * Non-null only between onResume and onPause of a club profile screen.
     */
    private static ClubProfileActivity foregroundClubProfile;

    public static ClubProfileActivity getForegroundClubProfile() {
        return foregroundClubProfile;
    }

    public static void setForegroundClubProfile(ClubProfileActivity foregroundClubProfile) {
        ClubProfileActivity.foregroundClubProfile = foregroundClubProfile;
    }

    public ClubProfileFragment getClubProfileFragment() {
        return clubProfileFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_profile);

        boolean gcm = getIntent().getBooleanExtra("gcm", false);
        if (gcm && HomeActivity.getHomeActivity() == null) {
            ChatApp.getApp().storeAppOpenTime();
        }

        setTitle("Club Profile");

        clubProfileFragment = (ClubProfileFragment) getSupportFragmentManager().findFragmentById(R.id.clubProfileFragment);

        // Defaults to -1 when the extra is missing, and that value is passed to the fragment
        // unchanged.
        int clubId = getIntent().getIntExtra("clubId", -1);
        clubProfileFragment.setClubId(clubId);

        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(getString(R.string.icon_refresh));

        // Both right-side action buttons are given null.
        setActionBarRight1(null);
        setActionBarRight2(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setForegroundClubProfile(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the field no longer points here once pausing begins.
        setForegroundClubProfile(null);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and then the left buttons are mapped here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;
            case R.id.actionBtnLeft2:
                clubProfileFragment.refreshClub();
                break;
        }
    }
}
