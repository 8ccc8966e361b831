/*
 * Lets the signed-in user change their email address from the account screen. The dialog has two
 * fields, a new address and its confirmation, which isValid checks. The apply callback sends the
 * confirmation field's text to the server as the "email" property. On success the dialog closes,
 * the in-memory current user takes the new address, that user is re-serialized to JSON into
 * settings preferences, and the account fragment repopulates. The progress overlay shown before
 * the request is hidden only in onPostExecute.
 */
package com.lorbefen.chatapp.contacts;

import android.view.View;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseInputDialog;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.settings.MyAccountFragment;
import com.lorbefen.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class ChangeEmailEditorDialog extends BaseInputDialog{

    /**
     * Same fragment the base class holds, kept under its concrete type so populate() and
     * getBaseActivity() can be called; the cast in the constructor throws ClassCastException for
     * any other BaseFragment.
     */
    private MyAccountFragment fragment;
    private MaterialEditText txtDialogEmail;
    private MaterialEditText txtDialogVerifyEmail;

    public ChangeEmailEditorDialog(BaseFragment fragment) {
        super(fragment);

        this.setMyAccountFragment((MyAccountFragment) fragment);
        this.setProperty("email");
        this.setLayoutId(R.layout.view_property_edit_email);

        this.setOnApply(new OnApply() {

            @Override
            public void onApply(Object value) {
                // Nothing is sent and no overlay is shown when the value handed to the callback is
                // null.
                if (value != null) {
                    getFragment().showProgressOverlay("Submitting");
                    // The value sent comes from getValue(), which reads the confirmation field;
                    // isValid only passes when both fields are equal, so it is the new address.
                    Service.SetPropertyService service = new Service.SetPropertyService(getMyAccountFragment().getBaseActivity(), getProperty(), (String) getValue());
                    service.execute(new CustomFutureCallBack() {

                        @Override
                        public void onSuccess(final String result) {
                            dismiss();

                            // The local user is changed only after the server accepted the
                            // request, and the JSON snapshot under SETTINGS_KEY_USER is rewritten
                            // so the stored copy matches; save() is what persists it.
                            ChatApp.getApp().getCurrentUser().setEmail((String) getValue());
                            SettingsPreferences settingsPreferences = new SettingsPreferences(getFragment().getActivity().getApplicationContext());
                            settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new Gson().toJson(ChatApp.getApp().getCurrentUser()));
                            settingsPreferences.save();

                            Toast.makeText(getFragment().getActivity().getApplicationContext(),
                                    "Email changed",
                                    Toast.LENGTH_SHORT).
                                    show();



                            // Refreshes the account screen so it shows the new address.
                            getMyAccountFragment().populate();
                        }

                        @Override
                        public void onFail(String message) {

                            Toast.makeText(getFragment().getActivity().getApplicationContext(),
                                    message,
                                    Toast.LENGTH_SHORT).
                                    show();
                        }

                        @Override
                        public void onPostExecute() {
                            // Neither onSuccess nor onFail hides the overlay, so this is the only
                            // place it is removed.
                            getFragment().hideProgressOverlay();
                        }
                    });
                }
            }
        });



        View dialogView = this.getDialog().getCustomView();
        // Both inputs are looked up in the dialog's custom view by their ids from
        // view_property_edit_email.
        txtDialogEmail = (MaterialEditText) dialogView.findViewById(R.id.txtDialogEmail);
        txtDialogVerifyEmail = (MaterialEditText) dialogView.findViewById(R.id.txtDialogVerifyEmail);

    }

    @Override
    public void show() {
        super.show();
        // Both fields are emptied on every show so an earlier entry does not carry over into a new
        // attempt.
        txtDialogEmail.setText("");
        txtDialogVerifyEmail.setText("");
    }

    @Override
    public Object getValue() {

        return txtDialogVerifyEmail.getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // The passed value is ignored; setting a value only empties both fields.
        txtDialogEmail.setText("");
        txtDialogVerifyEmail.setText("");
    }

    @Override
    public boolean isValid() {
        boolean b = false;

        String newEmail = txtDialogEmail.getText().toString();
        String newEmailVerify = txtDialogVerifyEmail.getText().toString();

        b = !newEmail.isEmpty();
        if (!b) {
            txtDialogEmail.setError("New email cannot be empty");
            YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogEmail);
        }else if( !Utils.isValidEmail(newEmail)){
            b = false;
            txtDialogEmail.setError("New email must be valid");
            YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogEmail);
        }else {
            b = newEmail.equals(newEmailVerify);
            if (!b) {
                txtDialogVerifyEmail.setError("Emails must match");
                YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogEmail);
                YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogVerifyEmail);
            }
        }

        return b;
    }

    public MyAccountFragment getMyAccountFragment() {
        return this.fragment;
    }

    public void setMyAccountFragment(MyAccountFragment myAccountFragment) {
        this.fragment = myAccountFragment;
    }
}
