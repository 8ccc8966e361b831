/*
 * Description step of the club editing flow. It reads the club from the "club" Gson extra and
 * pre-fills the description field. It passes the updated club on as JSON to ClubNameActivity
 * (back) or ClubLocationActivity (next), finishing itself each time.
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

public class ClubDescriptionActivity extends BaseActivity {

    private Club club;
    EditText edtClubDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_description);
        setTitle("Club Description");

        String clubJsonStr=getIntent().getStringExtra("club");
        club=new Gson().fromJson(clubJsonStr,Club.class);

        edtClubDescription=(EditText)findViewById(R.id.edtClubDescription);
        edtClubDescription.setText(club.getDescription());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnPrev:
                prev();
                break;

            case R.id.btnCancel:
                onBackPressed();
                break;

            // Tapping the background layout dismisses the soft keyboard for the description field.
            case R.id.relativeLayout:
                hideKeyboard(edtClubDescription.getWindowToken());
                break;

            case R.id.btnNext:
                next();
                break;
        }
    }

    /**
     * Going back saves the description without checking it, so an empty text is carried back as
     * is.
     */
    private void prev(){
        String clubDescription=edtClubDescription.getText().toString();
        club.setDescription(clubDescription);

        Intent i=new Intent(this,ClubNameActivity.class);
        i.putExtra("club",new Gson().toJson(club));
        startActivity(i,false);
        finish();
    }

    private void next(){
        String clubDescription=edtClubDescription.getText().toString();

        // An empty description blocks moving forward; the text is not trimmed, so whitespace alone
        // passes.
        if(clubDescription.isEmpty()){
            new BaseMaterialDialogBuilder(this).title("Warning!").positiveText("Ok").content("Please enter club description.").build().show();
        }
        else {
            club.setDescription(clubDescription);

            Intent i=new Intent(this,ClubLocationActivity.class);
            i.putExtra("club",new Gson().toJson(club));
            startActivity(i,true);
            finish();
        }
    }
}
