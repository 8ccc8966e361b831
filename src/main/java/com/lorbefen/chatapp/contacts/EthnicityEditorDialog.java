/*
 * Lets the profile owner pick an ethnicity from a spinner filled from a string array resource.
 * show selects the entry matching the user's current value. Apply sends the selected text as the
 * "ethnicity" property through SetPropertyService; on success the dialog closes and the profile
 * fragment reloads the profile. Every selection passes validation.
 */
package com.lorbefen.chatapp.contacts;

import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseInputDialog;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;

public class EthnicityEditorDialog extends BaseInputDialog {
    private Spinner spnDialogEthnicity;
    private ProfileFragment profileFragment;
    private ArrayAdapter adapter;

    public EthnicityEditorDialog(BaseFragment fragment) {
        super(fragment);

        // The cast means only a ProfileFragment can be passed; any other fragment type throws
        // ClassCastException.
        setProfileFragment((ProfileFragment) fragment);
        setProperty("ethnicity");
        setLayoutId(R.layout.view_property_edit_ethnicity);
        setOnApply(new OnApply() {

            @Override
            public void onApply(Object value) {
                if (value != null) {
                    getFragment().showProgressOverlay("Submitting");
                    // The value sent is read again from the spinner; the onApply argument only has
                    // to be non-null.
                    Service.SetPropertyService setPropertyService = new Service.SetPropertyService(getProfileFragment().getBaseActivity(), getProperty(), (String) getValue());
                    setPropertyService.execute(new CustomFutureCallBack() {

                        @Override
                        public void onSuccess(String result) {
                            dismiss();
                            getProfileFragment().retrieveProfile();
                        }

                        @Override
                        public void onFail(String message) {
                            Toast.makeText(ChatApp.getApp(), message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPostExecute() {
                            getFragment().hideProgressOverlay();
                        }
                    });
                }
            }
        });

        spnDialogEthnicity = (Spinner) getDialog().getCustomView().findViewById(R.id.spnDialogEthnicity);

        adapter = ArrayAdapter.createFromResource(getFragment().getActivity().getApplicationContext(), R.array.list_ethnicity, R.layout.row_spinner_item);

        spnDialogEthnicity.setAdapter(adapter);

    }

    @Override
    public void show() {
        super.show();

        // The selection is set after super.show, so each opening reflects the profile's current
        // value.
        setValue(getProfileFragment().getUser().getEthnicity());
    }

    @Override
    public Object getValue() {
        return spnDialogEthnicity.getSelectedItem().toString();
    }

    @Override
    public void setValue(Object value) {
        // Searches the adapter for an item whose text equals the value. With no match, including a
        // null value, the spinner keeps its previous selection.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(value)) {
                spnDialogEthnicity.setSelection(i);
                break;
            }
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
