/*
 * Shows the moments filter dialog and keeps it in step with a MomentPreferences store. The store
 * covers four filter settings: search type, gender, maximum distance and sort order.
 * loadPreferences reads each stored value and checks the matching radio button. savePreferences
 * reads the checked button in each radio group, writes the matching value back under the same key,
 * and then calls save once. The base dialog receives the preferences object, the
 * view_moments_filter layout and the OnApply callback, and the radio fields below are looked up in
 * that dialog's custom view.
 */
package com.lorbefen.chatapp.moment;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorbefen.chatapp.base.BaseFilterDialog;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.OnApply;
import com.lorbefen.chatapp.preferences.MomentPreferences;
import com.guiang.chatapp.indonesia.R;

public class MomentsFilterDialog extends BaseFilterDialog {
	
	/**
	 * Java runs these field initializers after the superclass constructor returns, so
	 * getCustomView() must already hold the inflated layout by then. Anything run from inside that
	 * constructor that reached these fields would find them still null.
	 */
	private RadioGroup rdoGrpSearchType = (RadioGroup) getCustomView().findViewById(R.id.rdoGrpSearchType);	
	private RadioGroup rdoGrpSearchFor = (RadioGroup) getCustomView().findViewById(R.id.rdoGrpSearchFor);
	private RadioGroup rdoGrpMaxDistance = (RadioGroup) getCustomView().findViewById(R.id.rdoGrpMaxDistance);
	private RadioGroup rdoGrpSortBy = (RadioGroup) getCustomView().findViewById(R.id.rdoGrpSortBy);
	
	private RadioButton rdoSearchTypeAll = (RadioButton) getCustomView().findViewById(R.id.rdoSearchTypeAll);
	private RadioButton rdoSearchTypeFriends = (RadioButton) getCustomView().findViewById(R.id.rdoSearchTypeFriends);
	private RadioButton rdoMale = (RadioButton) getCustomView().findViewById(R.id.rdoMale);
	private RadioButton rdoFemale = (RadioButton) getCustomView().findViewById(R.id.rdoFemale);
	private RadioButton rdoMaleFemale = (RadioButton) getCustomView().findViewById(R.id.rdoMaleFemale);
	private RadioButton rdoDistance10 = (RadioButton) getCustomView().findViewById(R.id.rdoDistance10);
	private RadioButton rdoDistance100 = (RadioButton) getCustomView().findViewById(R.id.rdoDistance100);
	private RadioButton rdoDistance1000 = (RadioButton) getCustomView().findViewById(R.id.rdoDistance1000);
	private RadioButton rdoDistance2500 = (RadioButton) getCustomView().findViewById(R.id.rdoDistance2500);
	private RadioButton rdoDistanceAll = (RadioButton) getCustomView().findViewById(R.id.rdoDistanceAll);
	private RadioButton rdoSortByDistance = (RadioButton) getCustomView().findViewById(R.id.rdoSortByDistance);
	private RadioButton rdoSortByMostRecent = (RadioButton) getCustomView().findViewById(R.id.rdoSortByMostRecent);

	/**
	 * The preferences are built from the fragment's activity, so the fragment must be attached
	 * (getActivity() non-null) when the dialog is created.
	 */
	public MomentsFilterDialog(BaseFragment context, OnApply onApply) {
		super(context, new MomentPreferences(context.getActivity().getApplicationContext()), R.layout.view_moments_filter, onApply);		
	}

	@Override
	public void loadPreferences() {
		// Only the exact ALL value checks the All button; any other stored value, including an
		// unknown one, falls through to Friends.
		String searchType = getPreferences().getPreference(MomentPreferences.FILTER_KEY_SEARCH_TYPE);
		if (searchType.equals(MomentPreferences.FILTER_KEY_SEARCH_TYPE_ALL))
			rdoSearchTypeAll.setChecked(true);
		else 
			rdoSearchTypeFriends.setChecked(true);
		
		String gender = getPreferences().getPreference(MomentPreferences.FILTER_KEY_GENDER);
		// Male and Female are matched explicitly; any other value selects the combined Male/Female
		// option.
		if (gender.equals(MomentPreferences.FILTER_KEY_GENDER_VALUE_MALE))
			rdoMale.setChecked(true);
		else if (gender.equals(MomentPreferences.FILTER_KEY_GENDER_VALUE_FEMALE))
			rdoFemale.setChecked(true);
		else 
			rdoMaleFemale.setChecked(true);
		
		String maxDistance = getPreferences().getPreference(MomentPreferences.FILTER_KEY_MAX_DISTANCE);
		// Four distance values map to their own buttons; any other value selects All, e.g. a
		// stored 2500 checks rdoDistance2500 while an unrecognised value checks rdoDistanceAll.
		if (maxDistance.equals(MomentPreferences.FILTER_KEY_MAX_DISTANCE_10))
			rdoDistance10.setChecked(true);
		else if (maxDistance.equals(MomentPreferences.FILTER_KEY_MAX_DISTANCE_100))
			rdoDistance100.setChecked(true);
		else if (maxDistance.equals(MomentPreferences.FILTER_KEY_MAX_DISTANCE_1000))
			rdoDistance1000.setChecked(true);
		else if (maxDistance.equals(MomentPreferences.FILTER_KEY_MAX_DISTANCE_2500))
			rdoDistance2500.setChecked(true);
		else 
			rdoDistanceAll.setChecked(true);
		
		// searchType is reused here to hold the sort-order value; only DISTANCE matches, and
		// anything else checks Most Recent.
		searchType = getPreferences().getPreference(MomentPreferences.FILTER_KEY_SORT_BY);
		if (searchType.equals(MomentPreferences.FILTER_KEY_SORT_BY_DISTANCE))
			rdoSortByDistance.setChecked(true);
		else 
			rdoSortByMostRecent.setChecked(true);
	}

	@Override
	public void savePreferences() {
		// getCheckedRadioButtonId returns -1 when nothing in a group is checked, which lands in
		// the else branch, so every one of the four keys is always written with some value.
		if (rdoGrpSearchType.getCheckedRadioButtonId() == R.id.rdoSearchTypeAll)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_SEARCH_TYPE, MomentPreferences.FILTER_KEY_SEARCH_TYPE_ALL);
		else 
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_SEARCH_TYPE, MomentPreferences.FILTER_KEY_SEARCH_TYPE_FRIENDS);

		if (rdoGrpSearchFor.getCheckedRadioButtonId() == R.id.rdoMale)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_GENDER, MomentPreferences.FILTER_KEY_GENDER_VALUE_MALE);
		else if (rdoGrpSearchFor.getCheckedRadioButtonId() == R.id.rdoFemale)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_GENDER, MomentPreferences.FILTER_KEY_GENDER_VALUE_FEMALE);
		else 
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_GENDER, MomentPreferences.FILTER_KEY_GENDER_VALUE_MALE_FEMALE);

		if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance10)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_MAX_DISTANCE, MomentPreferences.FILTER_KEY_MAX_DISTANCE_10);
		else if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance100)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_MAX_DISTANCE, MomentPreferences.FILTER_KEY_MAX_DISTANCE_100);
		else if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance1000)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_MAX_DISTANCE, MomentPreferences.FILTER_KEY_MAX_DISTANCE_1000);
		else if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance2500)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_MAX_DISTANCE, MomentPreferences.FILTER_KEY_MAX_DISTANCE_2500);
		else 
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_MAX_DISTANCE, MomentPreferences.FILTER_KEY_MAX_DISTANCE_ALL);
		
		if (rdoGrpSortBy.getCheckedRadioButtonId() == R.id.rdoSortByDistance)
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_SORT_BY, MomentPreferences.FILTER_KEY_SORT_BY_DISTANCE);
		else 
			getPreferences().setPreference(MomentPreferences.FILTER_KEY_SORT_BY, MomentPreferences.FILTER_KEY_SORT_BY_RECENT);		
		
		// save is called a single time, after all four keys have been set.
		getPreferences().save();
	}
	
	
}
