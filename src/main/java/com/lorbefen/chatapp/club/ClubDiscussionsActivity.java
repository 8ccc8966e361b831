/*
 * Shows the discussions of one club: the JSON "club" extra is decoded with Gson and passed to the
 * fragment declared in the layout. Without that extra the fragment is never given a club.
 */
package com.lorbefen.chatapp.club;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.Club;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ClubDiscussionsActivity extends BaseActivity {
    private ClubDiscussionsFragment clubDiscussionsFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_discussions);
        setTitle("Club Discussions");

        // Lookup of the layout's fragment, valid only after setContentView.
        clubDiscussionsFragment = (ClubDiscussionsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentClubDiscussions);

        if (getIntent().hasExtra("club")) {
            String clubJsonStr = getIntent().getStringExtra("club");
            Club club = new Gson().fromJson(clubJsonStr, Club.class);
            clubDiscussionsFragment.setClub(club);
        }
    }

    public ClubDiscussionsFragment getClubDiscussionsFragment() {
        return clubDiscussionsFragment;
    }

    public void setClubDiscussionsFragment(ClubDiscussionsFragment clubDiscussionsFragment) {
        this.clubDiscussionsFragment = clubDiscussionsFragment;
    }
}
