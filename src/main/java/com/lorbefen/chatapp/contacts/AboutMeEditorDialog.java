/*
 * Edits the user's "about me" text in a dialog tied to the ProfileFragment that creates it. show
 * pre-fills the field from the current user. isValid checks the field's character count and shakes
 * the field when the count fails. The apply callback sends the trimmed text through
 * SetPropertyService under the "aboutme" property, then dismisses the dialog and reloads the
 * profile on success.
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

public class AboutMeEditorDialog extends BaseInputDialog {

    private MaterialEditText txtDialogAboutMe;
    private ProfileFragment profileFragment;

    public AboutMeEditorDialog(BaseFragment fragment) {
        super(fragment);
        // Any fragment that is not a ProfileFragment makes this cast throw ClassCastException.
        setProfileFragment((ProfileFragment) fragment);
        setProperty("aboutme");
        setLayoutId(R.layout.view_property_edit_about_me);
        setOnApply(new BaseInputDialog.OnApply() {
            @Override
            public void onApply(Object value) {
                if(value == null)
                    return;
                // The overlay shown here is hidden again in onPostExecute.
                getFragment().showProgressOverlay("Submitting");
                //execute set property with the selected property and value
                Service.SetPropertyService setPropertyService = new Service.SetPropertyService(getProfileFragment().getBaseActivity(), getProperty(), (String)getValue());
                setPropertyService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        dismiss();
                        getProfileFragment().retrieveProfile();
                    }

                    @Override
                    public void onFail(String message) {
                        // dismiss is not called on failure, so the dialog stays open with the
                        // typed text for another try.
                        Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostExecute() {
                        getFragment().hideProgressOverlay();
                    }
                });
            }
        });

        // getValue, setValue and isValid all work through this field.
        txtDialogAboutMe = (MaterialEditText)getDialog().getCustomView().findViewById(R.id.txtDialogAboutMe);
    }

    @Override
    public void show() {
        super.show();
        // When the user's text is null, setValue returns early and the field keeps whatever it
        // held before.
        setValue(getProfileFragment().getUser().getAboutme());
    }

    @Override
    public Object getValue() {
        return txtDialogAboutMe.getText().toString().trim();
    }

    @Override
    public void setValue(Object value) {
        if(value == null)
            return;
        txtDialogAboutMe.setText((String) value);
        // Puts the cursor after the last character; for "hello" the selection is 5.
        txtDialogAboutMe.setSelection(((String) value).length());
    }

    @Override
    public boolean isValid() {
        // The result depends on the character-count limits set on the MaterialEditText.
        boolean valid = txtDialogAboutMe.isCharactersCountValid();
        if(!valid) {
            YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .playOn(txtDialogAboutMe);
        }
        return valid;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment fragment) {
        this.profileFragment = fragment;
    }
}
