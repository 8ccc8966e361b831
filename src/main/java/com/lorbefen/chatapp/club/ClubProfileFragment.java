/*
 * Shows one club's profile screen. setClubId loads the club through GetClubService, and setClub
 * then fills the header views, picks one action button from whether the current user is a member
 * or an applicant, and passes the member and applicant lists to two child fragments. onViewCreated
 * must run first, because setClub and refreshClub use the views, child fragments and Geocoder it
 * sets up. join sends a join request and, on success, reloads the club. discussion opens the
 * discussion screen with the club serialized as JSON.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.model.ClubParticipant;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.ui.FieldNameValueView;
import com.lorbefen.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.nebhale.jsonpath.JsonPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClubProfileFragment extends BaseFragment{

	private RelativeLayout rlCover;
	private ImageView imgCover;
	private ImageView imgAvatar;
	private TextView txtClubName;
	private TextView txtClubFounder;
	private TextView txtClubLocation;
	private TextView txtClubDistance;
	private FieldNameValueView fieldClubDescription;
	private LinearLayout llMembers;
	private LinearLayout llApplicants;
	private ClubMembersFragment fragmentClubMembers;
	private ClubApplicantsFragment fragmentClubApplicants;
	private Club club;
	private Button btnJoin;
	private Button btnPending;
	private Button btnDiscussion;
	/**
	 * Geocoder used by searchLocation; it stays null until onViewCreated creates it.
	 */
	Geocoder gc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_clubs_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		rlCover = (RelativeLayout)getView().findViewById(R.id.rlCover);
		imgCover = (ImageView)getView().findViewById(R.id.imgCover);
		imgAvatar = (ImageView)getView().findViewById(R.id.imgAvatar);
		txtClubName = (TextView)getView().findViewById(R.id.txtClubName);
		txtClubFounder = (TextView)getView().findViewById(R.id.txtClubFounder);
		txtClubLocation = (TextView)getView().findViewById(R.id.txtClubLocation);
		txtClubDistance = (TextView)getView().findViewById(R.id.txtClubDistance);
		fieldClubDescription = (FieldNameValueView)getView().findViewById(R.id.fieldClubDescription);
		llMembers = (LinearLayout)getView().findViewById(R.id.llMembers);
		llApplicants = (LinearLayout)getView().findViewById(R.id.llApplicants);
		fragmentClubMembers = new ClubMembersFragment();
		fragmentClubApplicants = new ClubApplicantsFragment();
		
		// The child fragments are added before setClub can run, and setClub reads their adapters.
		// So a club must not be set before this transaction has run, or those adapter lookups may
		// find nothing ready. Replacing drops the copies a recreated activity restored.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.linearLayoutClubMembers, fragmentClubMembers);
		fragmentTransaction.replace(R.id.linearLayoutClubApplicants, fragmentClubApplicants);	
		fragmentTransaction.commit();
	
		fragmentClubMembers.setClubProfileFragment(this);
		fragmentClubApplicants.setClubProfileFragment(this);
		
		btnJoin = (Button)getView().findViewById(R.id.btnJoin);
		btnPending = (Button)getView().findViewById(R.id.btnPending);
		btnDiscussion = (Button)getView().findViewById(R.id.btnDiscussion);
		
		// All three buttons start hidden, and setClub shows exactly one of them once a club is
		// known.
		btnJoin.setVisibility(View.GONE);
		btnPending.setVisibility(View.GONE);
		btnDiscussion.setVisibility(View.GONE);
		
		// The English locale makes reverse-geocoded address lines come back in English whatever
		// the device language.
		gc = new Geocoder(getActivity(), Locale.ENGLISH);
	}
	
	@Override
	public void onClick(View v) {
		// Only join and discussion have a case here, so a click that reaches this method from
		// btnPending does nothing.
		switch (v.getId()) {
		case R.id.btnJoin:
			join();
			break;
		case R.id.btnDiscussion:
			discussion();
			break;
		}
	}	
	
	private void join(){	
		if(club != null){
			// The overlay is hidden here only on failure; on success refreshClub shows its own
			// overlay and hides it when that load finishes.
			showProgressOverlay("Request Join...");
			// The request carries the current user's username and the loaded club's id.
			Service.ClubInvitationService service = new Service.ClubInvitationService((ChatApp)this.getActivity().getApplication(), ((ChatApp)this.getActivity().getApplication()).getCurrentUser().getUsername(), club.getId());
			service.execute(new CustomFutureCallBack() {
			
				@Override
				public void onSuccess(String result) {
					// Reloading, instead of changing local state, lets setClub read the new
					// applicant list from the server and switch to the pending button.
					refreshClub();
				}
				
				@Override
				public void onFail(String message) {
					Toast.makeText(getActivity(), message , Toast.LENGTH_SHORT).show();
					hideProgressOverlay();
				}
				
				@Override
				public void onPostExecute() {
				}
			});
		}
	}
	
	private void discussion(){	
		if(club != null){
			Intent i = new Intent(getBaseActivity().getApplicationContext(), ClubDiscussionsActivity.class);
			// The club travels as a Gson JSON string under the key "club", which the receiving
			// screen has to parse back.
			i.putExtra("club", new Gson().toJson(club));
			getBaseActivity().startActivity(i, true);
		}
	}
	
	/**
	 * This is the entry point for showing a club, and it needs the views from onViewCreated,
	 * because refreshClub touches them right away.
	 */
	public void setClubId(int clubId){
		refreshClub(clubId);
	}
	
	public Club getClub(){
		return club;
	}
	
	/**
	 * A null club is stored and then returns early, leaving every view as it was; getClub then
	 * returns null, and join, discussion and refreshClub() do nothing.
	 */
	public void setClub(Club club){	
		this.club = club;
		if(this.club == null)
			return;
		
		// The buttons are reset first so that repeated calls never leave an earlier state's button
		// visible.
		btnJoin.setVisibility(View.GONE);
		btnPending.setVisibility(View.GONE);
		btnDiscussion.setVisibility(View.GONE);
		
		boolean isMember = false;
		boolean isApplicant = false;
		
		// Membership means some participant's user string equals the current username; getMembers
		// and getApplicants must not return null.
		for(ClubParticipant member : club.getMembers()){
			if(member.getUser().equals(ChatApp.getApp().getCurrentUser().getUsername())){
				isMember = true;
				break;
			}
		}
		
		// Applicants are only scanned for non-members, so a user found in both lists counts as a
		// member.
		if(!isMember){
			for(ClubParticipant applicant : club.getApplicants()){
				if(applicant.getUser().equals(ChatApp.getApp().getCurrentUser().getUsername())){
					isApplicant = true;
					break;
				}
			}
		}
		
		// For example, a member sees Discussion, an applicant who is not a member sees Pending,
		// and anyone else sees Join.
		if(isMember){
			btnDiscussion.setVisibility(View.VISIBLE);
		}
		else{
			if(isApplicant){
				btnPending.setVisibility(View.VISIBLE);
			}
			else{
				btnJoin.setVisibility(View.VISIBLE);
			}
		}
		
		// A null or empty background hides the whole cover block instead of showing an empty
		// image.
		if(club.getBackground() != null && !club.getBackground().isEmpty()){
			Ion.with(imgCover).load(Service.MediaService.generateImageUrl(club.getBackground(), Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
			rlCover.setVisibility(View.VISIBLE);
		}
		else{
			rlCover.setVisibility(View.GONE);
		}
		
		// There is no else branch, so an empty photo leaves the avatar with whatever image it
		// already held.
		if(club.getPhoto() != null && !club.getPhoto().isEmpty()){
			Ion.with(imgAvatar).load(Service.MediaService.generateImageUrl(club.getPhoto(), Service.MediaService.IMAGE_SIZE_PROFILE));
		}
		txtClubName.setText(club.getName());
		txtClubFounder.setText("\uf2d8 " +club.getOwner().getUser());
		// getLocation returns "" when the lookup finds nothing or fails, so the line then shows
		// only its prefix.
		txtClubLocation.setText("\uf2df " + getLocation(club.getLatitude(), club.getLongitude()));
		txtClubDistance.setText("\uf1a6 " + Utils.formatDistance(club.getDistance()) + " mi");		
		fieldClubDescription.setFieldValue(club.getDescription());
		
		
		// Only members get the member list, and only the owner gets the applicant list, and only
		// when it holds at least one applicant.
		if(isMember){
			llMembers.setVisibility(View.VISIBLE);
			// This relies on the child fragment already having built its adapter and container;
			// the new list is set and then the container is told its data changed.
			fragmentClubMembers.getClubMembersAdapter().setClubMembers(club.getMembers());
			fragmentClubMembers.getClubMembersContainer().dataInvalidated(true);
					
			if(club.getOwner().getUser().equals(ChatApp.getApp().getCurrentUser().getUsername())
				&& club.getApplicants().size() > 0){
				llApplicants.setVisibility(View.VISIBLE);
				fragmentClubApplicants.getClubApplicantsAdapter().setClubApplicants(club.getApplicants());
				fragmentClubApplicants.getClubApplicantsContainer().dataInvalidated(true);
			}
			else{
				llApplicants.setVisibility(View.GONE);
			}
		}
		else{
			llMembers.setVisibility(View.GONE);
			llApplicants.setVisibility(View.GONE);
		}		

	}
	
	/**
	 * The sections are made visible before loading, and a successful setClub then hides the ones
	 * that do not apply. On failure setClub(null) returns early, so they stay visible.
	 */
	public void refreshClub(int clubId){
		rlCover.setVisibility(View.VISIBLE);
		llMembers.setVisibility(View.VISIBLE);
		llApplicants.setVisibility(View.VISIBLE);
		showProgressOverlay("Loading Club...");
		Service.GetClubService service = new Service.GetClubService((ChatApp)this.getActivity().getApplication(), clubId);
		service.execute(new CustomFutureCallBack() {
		
			@Override
			public void onSuccess(String result) {
				// The club object is read from the data.club path of the JSON response.
				Club result_club = JsonPath.compile("$.data.club").read(result, Club.class);
				setClub(result_club);
			}
			
			@Override
			public void onFail(String message) {
				Toast.makeText(getActivity(), message , Toast.LENGTH_SHORT).show();
				// Passing null clears the stored club, so later join, discussion and refreshClub()
				// calls do nothing.
				setClub(null);
			}
			
			@Override
			public void onPostExecute() {
				// This hides the overlay shown here, as well as the one left open by a successful
				// join.
				hideProgressOverlay();
			}
		});
	}
	
	/**
	 * Reloads the current club by id; it does nothing when no club has been set yet.
	 */
	public void refreshClub(){
		if(club != null){
			refreshClub(club.getId());
		}
	}
	
	private ArrayList<String> searchLocation(double latitude, double longitude, int maxResults){
        ArrayList<String> locationList = new ArrayList<String>();
        
        try{ 
            List<Address> addressList = gc.getFromLocation(latitude, longitude, maxResults);
            
            if(addressList != null){     
                for(int i=0; i<addressList.size(); i++){
                    Address outAddr = addressList.get(i);     
                    // The maximum index is -1 when an address has no lines, so addrCount is 0 and
                    // an empty string is added for it.
                    int addrCount = outAddr.getMaxAddressLineIndex()+1;
                    StringBuffer outAddrStr = new StringBuffer();
                    for(int k=0;k<addrCount;k++){
                        if(k>0)
                            outAddrStr.append(" ");
 
                        outAddrStr.append(outAddr.getAddressLine(k));
                    }  
 
                    locationList.add(outAddrStr.toString());
                }
            }            
            
        } catch (IOException e) {            
        }
        return locationList;
    }
	
	/**
	 * Asks for at most one address and returns "" when none comes back.
	 */
	public String getLocation(double latitude, double longitude){
		String location = "";
		ArrayList<String> locationList = searchLocation(latitude, longitude, 1);
		if(locationList.size() > 0){
			location = locationList.get(0);
		}
		return location;
	}
}
