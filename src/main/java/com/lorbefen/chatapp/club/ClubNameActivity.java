/*
 * Runs the club-name step of club setup. It decodes the club from the "club" extra and shows its
 * current name. On Next it requires a non-empty name, stores it in the club, and passes the
 * re-encoded club to the description step. Cancel goes back, and tapping the layout hides the
 * keyboard.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.model.Club;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ClubNameActivity extends BaseActivity {

    private Club club;

    EditText edtClubName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_name);
        setTitle("Club Name");

        String clubJsonStr = getIntent().getStringExtra("club");
        club = new Gson().fromJson(clubJsonStr, Club.class);

        edtClubName = (EditText) findViewById(R.id.edtClubName);
        // Prefilled from the decoded club, so a name that is already set stays on screen.
        edtClubName.setText(club.getName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                onBackPressed();
                break;
            case R.id.relativeLayout:
                hideKeyboard(edtClubName.getWindowToken());
                break;
            case R.id.btnNext:
                next();
                break;
        }
    }

    private void next() {
        String clubName = edtClubName.getText().toString();
        // Only a zero-length name is rejected. The text is not trimmed, so a name of only spaces
        // passes.
        if (clubName.isEmpty()) {
            new BaseMaterialDialogBuilder(this)
                    .title("Warning!")
                    .positiveText("Ok")
                    .content("Please enter club name.")
                    .build()
                    .show();
        } else {
            club.setName(clubName);

            Intent i = new Intent(this, ClubDescriptionActivity.class);
            i.putExtra("club", new Gson().toJson(club));
            startActivity(i, true);
            // Closing this step after starting the next leaves the club's state only in the extra
            // that was handed on.
            finish();
        }
    }
}
