/*
 * Edits the user's display name in a single-field dialog and submits it under the property "name".
 * show() copies the current name from the profile fragment's user into the field, getValue()
 * returns the trimmed text, and isValid() checks the field's character count, shaking the field
 * when the count fails. The apply callback posts the value through SetPropertyService. On success
 * it dismisses the dialog and reloads the profile, and on failure it shows a toast, hiding the
 * progress overlay in either case.
 */
package com.lorbefen.chatapp.contacts;

import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseInputDialog;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class NameEditorDialog extends BaseInputDialog {

    //region Properties
    private ProfileFragment profileFragment;
    private MaterialEditText txtDialogName;
    //endregion

    //region Constructor
    public NameEditorDialog(BaseFragment fragment) {
        super(fragment);
        // The cast requires a ProfileFragment, whose user supplies the initial name and whose
        // retrieveProfile() runs after a successful submit.
        setProfileFragment((ProfileFragment) fragment);
        setProperty("name");
        setLayoutId(R.layout.view_property_edit_name);
        setOnApply(new OnApply() {
            @Override
            public void onApply(Object value) {
                if (value != null) {
                    getFragment().showProgressOverlay("Submitting");

                    Service.SetPropertyService service = new Service.SetPropertyService(getProfileFragment().getBaseActivity(),
                            getProperty(),
                            (String) getValue());

                    service.execute(new CustomFutureCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            // Only a successful submit closes the dialog; after a failure it stays
                            // open with the typed name.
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
        // The lookup reads the dialog view built by the base constructor, so it has to follow
        // super(fragment).
        txtDialogName = (MaterialEditText)getDialog().getCustomView().findViewById(R.id.txtDialogName);
    }
    //endregion

    //region Overriden Methods
    @Override
    public void show() {
        super.show();
        setValue(getProfileFragment().getUser().getName());
    }

    @Override
    public Object getValue() {
        // The text is trimmed, so leading and trailing spaces never reach the service.
        return txtDialogName.getText().toString().trim();
    }

    @Override
    public void setValue(Object value) {
        // A null value leaves the field's current text untouched, unlike the interests dialog,
        // which clears its fields first.
        if (value != null) {
            txtDialogName.setText((String) value);
            // The length is that of the untrimmed value just set, which puts the cursor after its
            // last character.
            txtDialogName.setSelection(((String) value).length()); //to set the cursor at the end
        }
    }

    @Override
    public boolean isValid() {
        // Shakes the single field for 1000 ms when its character count is out of range; the result
        // also decides whether the value counts as valid.
        boolean valid = txtDialogName.isCharactersCountValid();

        if (!valid) {
            YoYo.with(Techniques.Shake)
            .duration(1000)
            .playOn(txtDialogName);
        }

        return valid;
    }
    //endregion

    //region Getters & Setters
    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
    //endregion
}
