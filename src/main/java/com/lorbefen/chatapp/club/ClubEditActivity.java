/*
 * Hosts ClubEditFragment for editing a club. It decodes the club passed as Gson JSON in the "club"
 * extra, hands it to the fragment, asks the fragment to load the club info, and sets the action
 * bar to a single back button that this activity handles.
 */
package com.lorbefen.chatapp.club;

import android.os.Bundle;
import android.view.View;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.Club;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ClubEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_edit);

        setTitle("Club Edit");

        ClubEditFragment clubEditFragment = (ClubEditFragment) getSupportFragmentManager().findFragmentById(R.id.clubEditFragment);

        String clubJsonStr = getIntent().getStringExtra("club");
        // Without the extra, no club is handed to the fragment, yet getClubInfo below still runs.
        if (clubJsonStr != null) {
            clubEditFragment.setClub(new Gson().fromJson(clubJsonStr, Club.class));
        }

        clubEditFragment.getClubInfo();

        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;
        }
    }
}
