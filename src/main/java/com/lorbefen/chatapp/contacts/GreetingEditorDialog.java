/*
 * Lets the profile owner edit a greeting in a text field. show fills the field with the user's
 * current greeting and puts the cursor at its end. Apply sends the trimmed text as the "greeting"
 * property through SetPropertyService; on success the dialog closes and the profile fragment
 * reloads the profile. Validation relies on the character-count check of the MaterialEditText.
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

public class GreetingEditorDialog extends BaseInputDialog {
    private MaterialEditText txtDialogEditText;
    private ProfileFragment profileFragment;

    public GreetingEditorDialog(BaseFragment fragment) {
        super(fragment);

        setProfileFragment((ProfileFragment) fragment);
        setProperty("greeting");
        setLayoutId(R.layout.view_property_edit_greeting);
        setOnApply(new OnApply(){

            @Override
            public void onApply(Object value) {
                if (value != null) {
                    getFragment().showProgressOverlay("Submitting");
                    // The value sent is read again from the field; the onApply argument only has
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

        txtDialogEditText = (MaterialEditText) getDialog().getCustomView().findViewById(R.id.txtDialogEditText);



    }

    @Override
    public void show() {
        super.show();

        setValue(getProfileFragment().getUser().getGreeting());
    }

    @Override
    public Object getValue() {
        // Leading and trailing spaces are removed, so "  hi " is sent as "hi".
        return txtDialogEditText.getText().toString().trim();
    }

    @Override
    public void setValue(Object value) {

        // A null greeting leaves whatever text the field already had; otherwise the cursor moves
        // to the end of the new text.
        if (value != null) {
            txtDialogEditText.setText((String) value);
            txtDialogEditText.setSelection(((String) value).length());
        }
    }

    @Override
    public boolean isValid() {
        // Uses the character-count limits set on the MaterialEditText; text outside them fails and
        // the field shakes for 1000 ms.
        boolean valid = txtDialogEditText.isCharactersCountValid();
        if (!valid) {
            YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .playOn(txtDialogEditText);
        }
        return valid;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
