/*
 * One step of a club editing flow, where the club travels between screens as Gson JSON in the
 * "club" extra. Tapping the image opens an image chooser. The chosen picture is resized with a
 * rotation fix and uploaded, and the returned value becomes imgUrl and is previewed. imgUrl is
 * written into the club only when leaving through prev(), back to the profile picture step, or
 * done(), which opens ClubEditActivity. Activity results are forwarded to the chooser so it can
 * deliver the selected image.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.ImageChooserDialog;
import com.lorbefen.chatapp.home.ClubsFragment;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

public class ClubCoverPicActivity extends BaseActivity {

    private Club club;
    private ImageView imgImg;
    /**
     * Holds the current cover reference, starting from the club's background, and is replaced
     * after each successful upload.
     */
    private String imgUrl;
    private ImageChooserDialog imageChooserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_cover_pic);
        setTitle("Club Cover Pic");

        String clubJsonStr=getIntent().getStringExtra("club");
        club=new Gson().fromJson(clubJsonStr,Club.class);

        imgImg=(ImageView)findViewById(R.id.imgImg);
        imgImg.setOnClickListener(new ImageClickListner());

        imgUrl=club.getBackground();
        // An empty background means no cover has been set, so nothing is loaded; getBackground()
        // is expected to be non-null here.
        if(!imgUrl.isEmpty()){
            Ion.with(imgImg).load(Service.MediaService.generateImageUrl(imgUrl, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
        }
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

            case R.id.btnDone:
                done();
                break;
        }
    }

    private void prev(){
        // The chosen cover is carried back in the club JSON so the previous step, and a later
        // return here, keeps it.
        club.setBackground(imgUrl);

        Intent i=new Intent(this,ClubProfilePicActivity.class);
        i.putExtra("club",new Gson().toJson(club));
        startActivity(i,false);
        finish();
    }

    private void done(){
        club.setBackground(imgUrl);

        Intent i=new Intent(this,ClubEditActivity.class);
        i.putExtra("club", new Gson().toJson(club));
        // Started from the active ClubsFragment's activity rather than this one, so the
        // REQUEST_CLUB_EDIT result is delivered there even though this activity finishes right
        // after.
        ClubsFragment.activeClubsFragment.getBaseActivity().startActivityForResult(i,ClubsFragment.REQUEST_CLUB_EDIT,true);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only once a chooser exists, that is after the image has been
        // tapped at least once.
        if(imageChooserDialog!=null) {
            imageChooserDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class ImageClickListner implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // A new chooser is built on every tap and replaces the previous one, so results go to
            // the latest chooser.
            imageChooserDialog=new ImageChooserDialog(ClubCoverPicActivity.this,false);
            imageChooserDialog.setOnImageSelected(new ImageChooserDialog.OnImageSelected() {
                @Override
                public void OnImageSelected(final ImageFileWrapper imageWrapper) {

                    showProgressOverlay("Submitting...");

                    // Uploads a resized temporary copy instead of the picked file; that copy is
                    // deleted in onPostExecute below.
                    imageWrapper.createResizedTempWithRotationFix();

                    Service.UploadFileService uploadService=new Service.UploadFileService(ClubCoverPicActivity.this,imageWrapper.getResizedTempFile());
                    uploadService.execute(new CustomFutureCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            hideProgressOverlay();

                            // The upload result string is stored as the new cover reference and
                            // used to build the preview URL.
                            imgUrl=result;
                            if(!imgUrl.isEmpty()){
                                Ion.with(imgImg).load(Service.MediaService.generateImageUrl(imgUrl, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
                            }
                        }

                        @Override
                        public void onFail(String message) {
                            hideProgressOverlay();
                            // On failure, imgUrl keeps its previous value, so the earlier cover
                            // stays selected.
                            Toast.makeText(ClubCoverPicActivity.this, "Error: " + message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPostExecute() {
                            imageWrapper.deleteResizedTemp();
                        }
                    });
                }
            });

            imageChooserDialog.openImageChooser();
        }
    }
}
