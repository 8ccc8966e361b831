/*
 * Lets the user set radar search filters: distance or recent search type, gender, maximum
 * distance, keyword, interest, and a with-photos-only flag. The base dialog receives a
 * RadarPreferences store, the layout and the apply callback, and the constructor then looks up the
 * widgets in that layout. loadPreferences() copies stored string values onto the widgets, checking
 * a fallback button when a value matches none. savePreferences() maps the widget state back to the
 * stored constants and ends with a single save() call.
 */
package com.lorbefen.chatapp.contacts;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gc.materialdesign.views.CheckBox;
import com.lorbefen.chatapp.base.BaseFilterDialog;
import com.lorbefen.chatapp.base.OnApply;
import com.lorbefen.chatapp.home.RadarFragment;
import com.lorbefen.chatapp.preferences.RadarPreferences;
import com.guiang.chatapp.indonesia.R;

public class RadarFilterDialog extends BaseFilterDialog {

    //region Properties
    private RadioGroup rdoGrpSearchType;
    /**
     * The groups are read on save to find the checked button, while the individual buttons below
     * are set directly on load.
     */
    private RadioGroup rdoGrpSearchFor;
    private RadioGroup rdoGrpMaxDistance;

    private RadioButton rdoDistance;
    private RadioButton rdoRecent;

    private RadioButton rdoMale;
    private RadioButton rdoFemale;
    private RadioButton rdoMaleFemale;

    private RadioButton rdoDistance10;
    private RadioButton rdoDistance100;
    private RadioButton rdoDistance1000;
    private RadioButton rdoDistance2500;
    private RadioButton rdoDistanceAll;

    private EditText txtSearchKeyword;
    private EditText txtFilterInterest;
    private CheckBox chkWithPhotosOnly;
    //endregion

    //region Constructor
    public RadarFilterDialog(RadarFragment fragment, OnApply onApply) {
        // The widget lookups below read the custom view built from this layout by the base
        // constructor, so they must run after super.
        super(fragment, new RadarPreferences(fragment.getActivity().getApplicationContext()), R.layout.view_radar_filter, onApply);

        rdoGrpSearchType = (RadioGroup)getCustomView().findViewById(R.id.rdoGrpSearchType);
        rdoGrpSearchFor = (RadioGroup)getCustomView().findViewById(R.id.rdoGrpSearchFor);
        rdoGrpMaxDistance = (RadioGroup)getCustomView().findViewById(R.id.rdoGrpMaxDistance);

        rdoDistance = (RadioButton)getCustomView().findViewById(R.id.rdoSearchTypeDistance);
        rdoRecent = (RadioButton)getCustomView().findViewById(R.id.rdoSearchTypeRecent);

        rdoMale = (RadioButton)getCustomView().findViewById(R.id.rdoMale);
        rdoFemale = (RadioButton)getCustomView().findViewById(R.id.rdoFemale);
        rdoMaleFemale = (RadioButton)getCustomView().findViewById(R.id.rdoMaleFemale);

        rdoDistance10 = (RadioButton)getCustomView().findViewById(R.id.rdoDistance10);
        rdoDistance100 = (RadioButton)getCustomView().findViewById(R.id.rdoDistance100);
        rdoDistance1000 = (RadioButton)getCustomView().findViewById(R.id.rdoDistance1000);
        rdoDistance2500 = (RadioButton)getCustomView().findViewById(R.id.rdoDistance2500);
        rdoDistanceAll = (RadioButton)getCustomView().findViewById(R.id.rdoDistanceAll);

        txtSearchKeyword = (EditText)getCustomView().findViewById(R.id.txtSearchKeyword);
        txtFilterInterest = (EditText)getCustomView().findViewById(R.id.txtFilterInterest);

        chkWithPhotosOnly = (CheckBox)getCustomView().findViewById(R.id.chkWithPhotosOnly);
    }
    //endregion

    //region Methods
    public void loadPreferences() {
        String searchType = getPreferences().getPreference(RadarPreferences.FILTER_KEY_SEARCH_TYPE);
        // Only the distance value selects the distance button; any other stored value shows recent
        // as checked.
        if (searchType.equals(RadarPreferences.FILTER_KEY_SEARCH_TYPE_DISTANCE)) {
            rdoDistance.setChecked(true);
        }
        else {
            rdoRecent.setChecked(true);
        }

        String gender = getPreferences().getPreference(RadarPreferences.FILTER_KEY_GENDER);
        // A gender value that is neither male nor female shows the combined option.
        if (gender.equals(RadarPreferences.FILTER_KEY_GENDER_VALUE_MALE)) {
            rdoMale.setChecked(true);
        }
        else if (gender.equals(RadarPreferences.FILTER_KEY_GENDER_VALUE_FEMALE)) {
            rdoFemale.setChecked(true);
        }
        else {
            rdoMaleFemale.setChecked(true);
        }

        String maxDistance = getPreferences().getPreference(RadarPreferences.FILTER_KEY_MAX_DISTANCE);
        // Each of the four fixed distances has its own button. Any other value, including the all
        // value, checks the "all" button.
        if (maxDistance.equals(RadarPreferences.FILTER_KEY_MAX_DISTANCE_10)) {
            rdoDistance10.setChecked(true);
        }
        else if (maxDistance.equals(RadarPreferences.FILTER_KEY_MAX_DISTANCE_100)) {
            rdoDistance100.setChecked(true);
        }
        else if (maxDistance.equals(RadarPreferences.FILTER_KEY_MAX_DISTANCE_1000)) {
            rdoDistance1000.setChecked(true);
        }
        else if (maxDistance.equals(RadarPreferences.FILTER_KEY_MAX_DISTANCE_2500)) {
            rdoDistance2500.setChecked(true);
        }
        else {
            rdoDistanceAll.setChecked(true);
        }

        String searchKeyword = getPreferences().getPreference(RadarPreferences.FILTER_KEY_KEYWORD);
        txtSearchKeyword.setText(searchKeyword);

        String filterInterest = getPreferences().getPreference(RadarPreferences.FILTER_KEY_INTEREST);
        txtFilterInterest.setText(filterInterest);

        // parseBoolean returns true only for "true", ignoring case, so a missing or different
        // stored value leaves the box unchecked.
        boolean withPhotosOnly = Boolean.parseBoolean(getPreferences().getPreference(RadarPreferences.FILTER_KEY_WITH_PHOTO_ONLY));
        chkWithPhotosOnly.setChecked(withPhotosOnly);
    }

    public void savePreferences() {
        // Save tests for the recent button, the reverse of load. When no button is checked,
        // getCheckedRadioButtonId() returns -1 and distance is stored.
        if (rdoGrpSearchType.getCheckedRadioButtonId() == R.id.rdoSearchTypeRecent) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_SEARCH_TYPE,
                    RadarPreferences.FILTER_KEY_SEARCH_TYPE_RECENT);
        }
        else {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_SEARCH_TYPE,
                    RadarPreferences.FILTER_KEY_SEARCH_TYPE_DISTANCE);
        }

        // With neither male nor female checked, including when nothing is checked, the combined
        // gender value is stored.
        if (rdoGrpSearchFor.getCheckedRadioButtonId() == R.id.rdoMale) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_GENDER,
                    RadarPreferences.FILTER_KEY_GENDER_VALUE_MALE);
        }
        else if (rdoGrpSearchFor.getCheckedRadioButtonId() == R.id.rdoFemale) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_GENDER,
                    RadarPreferences.FILTER_KEY_GENDER_VALUE_FEMALE);
        }
        else {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_GENDER,
                    RadarPreferences.FILTER_KEY_GENDER_VALUE_MALE_FEMALE);
        }

        // Any checked id other than the four fixed distances, including -1 for none, stores the
        // all value.
        if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance10) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_MAX_DISTANCE,
                    RadarPreferences.FILTER_KEY_MAX_DISTANCE_10);
        }
        else if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance100) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_MAX_DISTANCE,
                    RadarPreferences.FILTER_KEY_MAX_DISTANCE_100);
        }
        else if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance1000) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_MAX_DISTANCE,
                    RadarPreferences.FILTER_KEY_MAX_DISTANCE_1000);
        }
        else if (rdoGrpMaxDistance.getCheckedRadioButtonId() == R.id.rdoDistance2500) {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_MAX_DISTANCE,
                    RadarPreferences.FILTER_KEY_MAX_DISTANCE_2500);
        }
        else {
            getPreferences().setPreference(RadarPreferences.FILTER_KEY_MAX_DISTANCE,
                    RadarPreferences.FILTER_KEY_MAX_DISTANCE_ALL);
        }

        String searchKeyword = txtSearchKeyword.getText().toString();
        // Keyword and interest are stored trimmed, so reopening the dialog shows them without
        // surrounding spaces.
        getPreferences().setPreference(RadarPreferences.FILTER_KEY_KEYWORD, searchKeyword.trim());

        String filterInterest = txtFilterInterest.getText().toString();
        getPreferences().setPreference(RadarPreferences.FILTER_KEY_INTEREST, filterInterest.trim());

        // The flag is stored as "true" or "false", which is the form loadPreferences parses back.
        getPreferences().setPreference(RadarPreferences.FILTER_KEY_WITH_PHOTO_ONLY, Boolean.toString(chkWithPhotosOnly.isChecked()));

        // save() runs once, after every setPreference call above, so it is reached only after all
        // filter values have been set.
        getPreferences().save();
    }
    //endregion
}
