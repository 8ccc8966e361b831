/*
 * Edits the user's "region" profile property with two spinners: a country list and a US-state list
 * that is only visible while "United States" is chosen. show() loads the user's stored region into
 * the spinners through setValue, and getValue builds the string to save from the current
 * selections. On apply, that string goes to SetPropertyService behind a progress overlay. On
 * success the dialog closes and the profile is fetched again; on failure a toast appears and the
 * dialog stays open.
 */
package com.lorbefen.chatapp.contacts;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseInputDialog;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;

public class RegionEditorDialog extends BaseInputDialog {
    private Spinner spnDialogCountry;
    private Spinner spnDialogRegion;

    private ProfileFragment profileFragment;
    private ArrayAdapter countryAdapter;
    private ArrayAdapter regionAdapter;

    public RegionEditorDialog(BaseFragment fragment) {
        super(fragment);

        // The cast means this dialog can only be built from a ProfileFragment; any other
        // BaseFragment throws ClassCastException here.
        setProfileFragment((ProfileFragment) fragment);
        setProperty("region");
        setLayoutId(R.layout.view_property_edit_region);
        setOnApply(new OnApply() {
            @Override
            public void onApply(Object value) {
                if (value != null) {
                    getFragment().showProgressOverlay("Submitting");

                    // The posted value comes from getValue(), so it is either a bare country name
                    // or "United States, " followed by the chosen state.
                    Service.SetPropertyService service = new Service.SetPropertyService(getProfileFragment().getBaseActivity(), getProperty(), (String)getValue());
                    service.execute(new CustomFutureCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            // The dialog is dismissed only on success. onPostExecute hides the
                            // overlay whether the request succeeded or failed.
                            dismiss();

                            getProfileFragment().retrieveProfile();
                        }

                        @Override
                        public void onFail(String message) {
                            Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPostExecute() {
                            getFragment().hideProgressOverlay();
                        }
                    });
                }
            }
        });

        spnDialogCountry = (Spinner) getDialog().getCustomView().findViewById(R.id.spnDialogCountry);
        spnDialogRegion = (Spinner) getDialog().getCustomView().findViewById(R.id.spnDialogRegion);

        countryAdapter = ArrayAdapter.createFromResource(getFragment().getActivity().getApplicationContext(), R.array.list_countries, R.layout.row_spinner_item);
        // Only one region list exists, the US states, so no other country gets a second selection.
        regionAdapter = ArrayAdapter.createFromResource(getFragment().getActivity().getApplicationContext(), R.array.list_us_states, R.layout.row_spinner_item);

        spnDialogCountry.setAdapter(countryAdapter); // set the adapter to provide layout of rows and content
        spnDialogRegion.setAdapter(regionAdapter);

        spnDialogCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String country = countryAdapter.getItem(position).toString();
                // Hiding the state spinner is safe because getValue reads it only when the country
                // is "United States".
                spnDialogRegion.setVisibility(country.equals("United States")?View.VISIBLE:View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void show(){
        super.show();

        // Runs after super.show(), so each opening reflects the region currently stored on the
        // user instead of the last selection.
        setValue(getProfileFragment().getUser().getRegion());
    }

    @Override
    public Object getValue() {
        String value = spnDialogCountry.getSelectedItem().toString();


        // "Canada" is returned as is; "United States" with the first state selected becomes
        // "United States, " plus that state's name.
        if (value.equals("United States"))
            value += ", " + spnDialogRegion.getSelectedItem().toString();

        return value;
    }

    @Override
    public void setValue(Object value) {
        // Parses the getValue format back. "United States, X" splits into "United States" and "
        // X", and both parts are trimmed. An unknown country leaves the spinner where it was. A
        // null value throws, and the catch just prints the trace, leaving the selections
        // unchanged.
        try {
            String[] regArr = value.toString().split(",");

            String country = regArr[0].trim();

            for (int i = 0; i < countryAdapter.getCount(); i++)
                if (countryAdapter.getItem(i).toString().equals(country)){
                    spnDialogCountry.setSelection(i);
                    break;
                }

            // The state is matched only for US values that carry a part after the comma.
            if (regArr.length > 1 && country.equals("United States")){
                String region = regArr[1].trim();

                for (int i = 0; i < regionAdapter.getCount(); i++)
                    if (regionAdapter.getItem(i).toString().equals(region)){
                        spnDialogRegion.setSelection(i);
                        break;
                    }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isValid() {
        // Every selection combination is accepted, since both spinners always have a selected item
        // from fixed resource lists.
        return true;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
