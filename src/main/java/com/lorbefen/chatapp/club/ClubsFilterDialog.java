/*
 * Edits the club list filter stored in ClubsPreferences: a maximum distance, a sort order and a
 * search keyword. loadPreferences copies the stored values into the radio buttons and keyword
 * field, and savePreferences writes the controls back and then calls save. An unrecognised stored
 * distance falls back to All, and an unrecognised sort falls back to Most Recent. The base class
 * is given the preferences, built from the application context, and the view_clubs_filter layout.
 */
package com.lorbefen.chatapp.club;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorbefen.chatapp.base.BaseFilterDialog;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.OnApply;
import com.guiang.chatapp.indonesia.R;

public class ClubsFilterDialog extends BaseFilterDialog{
				
	private RadioGroup rdoGrpMaxDistance;
	private RadioGroup rdoGrpSortBy;
	private RadioButton rdoDistance10;
	private RadioButton rdoDistance100;
	private RadioButton rdoDistance1000;
	private RadioButton rdoDistance2500;
	private RadioButton rdoDistanceAll;
	private RadioButton rdoSortByDistance;
	private RadioButton rdoSortByMostRecent;
	private EditText txtSearchKeyword;
		
	public ClubsFilterDialog(BaseFragment fragment, OnApply onApply) {
		super(fragment
				, new ClubsPreferences(fragment.getActivity().getApplicationContext())
				, R.layout.view_clubs_filter
				, onApply);
		
		// The controls come from the custom view that the base constructor inflated, so these
		// lookups only work after super has run.
		rdoGrpMaxDistance = (RadioGroup) this.getCustomView().findViewById(R.id.rdoGrpMaxDistance);
		rdoGrpSortBy = (RadioGroup) this.getCustomView().findViewById(R.id.rdoGrpSortBy);
		rdoDistance10 = (RadioButton) this.getCustomView().findViewById(R.id.rdoDistance10);
		rdoDistance100 = (RadioButton) this.getCustomView().findViewById(R.id.rdoDistance100);
		rdoDistance1000 = (RadioButton) this.getCustomView().findViewById(R.id.rdoDistance1000);
		rdoDistance2500 = (RadioButton) this.getCustomView().findViewById(R.id.rdoDistance2500);
		rdoDistanceAll = (RadioButton) this.getCustomView().findViewById(R.id.rdoDistanceAll);
		rdoSortByDistance = (RadioButton) this.getCustomView().findViewById(R.id.rdoSortByDistance);
		rdoSortByMostRecent = (RadioButton) this.getCustomView().findViewById(R.id.rdoSortByMostRecent);
		txtSearchKeyword = (EditText) this.getCustomView().findViewById(R.id.txtSearchKeyword);		
	}
	
	@Override
	public void loadPreferences(){		
		// equals is called on the stored value, so getPreference must not return null for these
		// keys.
		String maxDistance = this.getPreferences().getPreference(ClubsPreferences.FILTER_KEY_MAX_DISTANCE);		
		if(maxDistance.equals(ClubsPreferences.FILTER_KEY_MAX_DISTANCE_10)){
			rdoDistance10.setChecked(true);
		}
		else if(maxDistance.equals(ClubsPreferences.FILTER_KEY_MAX_DISTANCE_100)){
			rdoDistance100.setChecked(true);
		}
		else if(maxDistance.equals(ClubsPreferences.FILTER_KEY_MAX_DISTANCE_1000)){
			rdoDistance1000.setChecked(true);
		}
		else if(maxDistance.equals(ClubsPreferences.FILTER_KEY_MAX_DISTANCE_2500)){
			rdoDistance2500.setChecked(true);
		}
		else{
			rdoDistanceAll.setChecked(true);
		}			
		
		String searchType = this.getPreferences().getPreference(ClubsPreferences.FILTER_KEY_SORT_BY);
		if(searchType.equals(ClubsPreferences.FILTER_KEY_SORT_BY_DISTANCE)){
			rdoSortByDistance.setChecked(true);
		}
		else{
			rdoSortByMostRecent.setChecked(true);
		}	
		
		String searchKeyword = this.getPreferences().getPreference(ClubsPreferences.FILTER_KEY_KEYWORD);
		txtSearchKeyword.setText(searchKeyword);
	}
	
	@Override
	public void savePreferences(){
		// When no distance button is checked, the id matches none of these and the All value is
		// stored.
		if(rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance10){
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_MAX_DISTANCE, ClubsPreferences.FILTER_KEY_MAX_DISTANCE_10);
		}
		else if(rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance100){
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_MAX_DISTANCE, ClubsPreferences.FILTER_KEY_MAX_DISTANCE_100);
		}
		else if(rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance1000){
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_MAX_DISTANCE, ClubsPreferences.FILTER_KEY_MAX_DISTANCE_1000);
		}
		else if(rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance2500){
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_MAX_DISTANCE, ClubsPreferences.FILTER_KEY_MAX_DISTANCE_2500);
		}
		else{
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_MAX_DISTANCE, ClubsPreferences.FILTER_KEY_MAX_DISTANCE_ALL);
		}			
		
		// Anything other than the distance sort, including nothing checked, is saved as sort by
		// most recent.
		if(rdoGrpSortBy.getCheckedRadioButtonId() == R.id.rdoSortByDistance){
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_SORT_BY, ClubsPreferences.FILTER_KEY_SORT_BY_DISTANCE);
		}
		else{
			this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_SORT_BY, ClubsPreferences.FILTER_KEY_SORT_BY_RECENT);
		}	
		
		String searchKeyword = txtSearchKeyword.getText().toString();
		// The keyword is trimmed before storing, so "  chess " is saved as "chess" and shows that
		// way the next time the dialog loads.
		this.getPreferences().setPreference(ClubsPreferences.FILTER_KEY_KEYWORD, searchKeyword.trim());
		
		// All three values are set before a single save persists them.
		this.getPreferences().save();
	}	
}
