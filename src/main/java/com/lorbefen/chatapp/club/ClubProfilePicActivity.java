/*
 * Lets the user set a club's profile picture as one screen in a chain of club-editing screens. It
 * receives the club as JSON in the "club" extra and shows its current photo. Tapping the image
 * opens ImageChooserDialog, uploads the picked image, and keeps the returned string in imgUrl.
 * Prev goes to ClubLocationActivity and Next to ClubCoverPicActivity; each first saves imgUrl into
 * the club, passes it on as JSON, and finishes this screen. Next refuses to move on while imgUrl
 * is empty.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.base.ImageChooserDialog;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.ImageFileWrapper;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;

public class ClubProfilePicActivity extends BaseActivity{
	
	private ImageView imgImg;
	private Club club;
	/**
	 * Holds the club's existing photo value or the string the upload returned; an empty string
	 * means no picture, and the value is fed to generateImageUrl for display.
	 */
	private String imgUrl = "";
	private ImageChooserDialog imageChooserDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_club_profile_pic);
		this.setTitle("Club Profile Pic");
		
		Intent intent = getIntent();
		String clubJsonStr = intent.getStringExtra("club");		
		Gson gson = new Gson();
		// The "club" extra must be present and parse to a club, because the following lines
		// dereference it.
		club = gson.fromJson(clubJsonStr, Club.class);
		
		imgImg = (ImageView)findViewById(R.id.imgImg);
		imgImg.setOnClickListener(new ImageClickListner());
		// getPhoto must not be null here, since isEmpty is called on the result.
		imgUrl = club.getPhoto();		
		
		if(!imgUrl.isEmpty()){
    		Ion.with(imgImg).load(Service.MediaService.generateImageUrl(imgUrl, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
    	}		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPrev:
				prev();
				break;
			case R.id.btnCancel:
				onBackPressed();
				break;
			case R.id.btnNext:
				next();
				break;
		}
	}	
	
	private void prev(){
		//Save
		club.setPhoto(imgUrl);
		
		//Pass data to previous
		Intent i = new Intent(this, ClubLocationActivity.class);
		i.putExtra("club", new Gson().toJson(club));
		this.startActivity(i, false);
		
		// Finishing means moving back and forth creates fresh screens, each rebuilt only from the
		// JSON in the intent.
		finish();
	}	
	
	private void next(){
		// Next is blocked with a warning dialog until a picture has been set.
		if(imgUrl.isEmpty()){
			new BaseMaterialDialogBuilder(this)
				.title("Warning!")
				.positiveText("Ok")
				.content("Please add club profile pic.")								
				.build().show();
		}
		else{
			//Save
			club.setPhoto(imgUrl);
			
			//Pass data to next
			Intent i = new Intent(this, ClubCoverPicActivity.class);
			i.putExtra("club", new Gson().toJson(club));
			this.startActivity(i, true);
			
			finish();
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the chooser created by the most recent tap; before any tap there is no
		// dialog and the result is dropped.
		if(imageChooserDialog != null){
			imageChooserDialog.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	private class ImageClickListner implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Each tap builds a new chooser and replaces the reference, so only the latest one
			// receives activity results.
			imageChooserDialog = new ImageChooserDialog(ClubProfilePicActivity.this, true);
	    	imageChooserDialog.setOnImageSelected(new ImageChooserDialog.OnImageSelected() {
				
				@Override
				public void OnImageSelected(final ImageFileWrapper imageWrapper) {
					showProgressOverlay("Submitting...");
					// The resized temp file is what gets uploaded, and it is deleted in
					// onPostExecute.
					imageWrapper.createResizedTempWithRotationFix();
					Service.UploadFileService uploadService = new Service.UploadFileService(ClubProfilePicActivity.this, imageWrapper.getResizedTempFile());
					uploadService.execute(new CustomFutureCallBack() {
						
						@Override
						public void onSuccess(String result) {
							hideProgressOverlay();
							// The upload's result string becomes the new imgUrl; an empty result
							// shows no new image and makes Next block again.
							imgUrl = result;
							if(!imgUrl.isEmpty()){
					    		Ion.with(imgImg).load(Service.MediaService.generateImageUrl(imgUrl, Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
					    	}
						}
						
						@Override
						public void onFail(String message) {							
							hideProgressOverlay();
							Toast.makeText(ClubProfilePicActivity.this, "Error: " + message, Toast.LENGTH_SHORT).show();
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
