/*
 * Lets the signed-in user change their password. The current password must match either the
 * in-memory user's password or the copy stored in settings preferences. The new password and its
 * confirmation must be non-empty, within each field's character-count limits, and equal. The apply
 * callback sends the confirmation text as the "password" property. On success it closes the
 * dialog, updates the current user, stores both the re-serialized user and the plain password in
 * preferences, saves them, and repopulates the account fragment; the progress overlay is hidden in
 * onPostExecute.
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
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.settings.MyAccountFragment;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class ChangePasswordEditorDialog extends BaseInputDialog{

    /**
     * Same fragment the base class holds, under its concrete type; the constructor cast throws
     * ClassCastException for any other BaseFragment.
     */
    private MyAccountFragment fragment;
    private MaterialEditText txtDialogCurrentPassword;
    private MaterialEditText txtDialogNewPassword;
    private MaterialEditText txtDialogVerifyNewPassword;

    public ChangePasswordEditorDialog(BaseFragment fragment) {
        super(fragment);

        this.setMyAccountFragment((MyAccountFragment) fragment);
        this.setProperty("password");
        this.setLayoutId(R.layout.view_property_edit_password);

        this.setOnApply(new OnApply() {

            @Override
            public void onApply(Object value) {
                // Nothing is submitted when the value handed to the callback is null.
                if (value != null) {
                    getFragment().showProgressOverlay("Submitting");
                    // getValue() reads the confirmation field, which isValid has already required
                    // to equal the new password.
                    Service.SetPropertyService service = new Service.SetPropertyService(getMyAccountFragment().getBaseActivity(), getProperty(), (String) getValue());
                    service.execute(new CustomFutureCallBack() {

                        @Override
                        public void onSuccess(final String result) {
                            dismiss();

                            // Both the user JSON and SETTINGS_KEY_PASSWORD are rewritten because
                            // isValid accepts a match against either one; leaving one unchanged
                            // would keep the old password accepted through that source.
                            ChatApp.getApp().getCurrentUser().setPassword((String) getValue());
                            SettingsPreferences settingsPreferences = new SettingsPreferences(getFragment().getActivity().getApplicationContext());
                            settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_USER, new Gson().toJson(ChatApp.getApp().getCurrentUser()));
                            settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_PASSWORD, (String) getValue());
                            settingsPreferences.save();

                            Toast.makeText(getFragment().getActivity().getApplicationContext(),
                                    "Password changed",
                                    Toast.LENGTH_SHORT).
                                    show();



                            // Refreshes the account screen after the change is stored.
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
                            // The overlay is removed only here; neither onSuccess nor onFail hides
                            // it.
                            getFragment().hideProgressOverlay();
                        }
                    });
                }
            }
        });


        View dialogView = this.getDialog().getCustomView();
        // The three inputs come from the custom view built for view_property_edit_password.
        txtDialogCurrentPassword = (MaterialEditText) dialogView.findViewById(R.id.txtDialogCurrentPassword);
        txtDialogNewPassword = (MaterialEditText) dialogView.findViewById(R.id.txtDialogNewPassword);
        txtDialogVerifyNewPassword = (MaterialEditText) dialogView.findViewById(R.id.txtDialogVerifyNewPassword);
    }

    @Override
    public void show() {
        super.show();
        // All three fields are emptied on every show so no earlier entry remains visible.
        txtDialogCurrentPassword.setText("");
        txtDialogNewPassword.setText("");
        txtDialogVerifyNewPassword.setText("");
    }

    @Override
    public Object getValue() {
        return txtDialogVerifyNewPassword.getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // The passed value is ignored; setting a value only empties all three fields.
        txtDialogCurrentPassword.setText("");
        txtDialogNewPassword.setText("");
        txtDialogVerifyNewPassword.setText("");
    }

    @Override
    public boolean isValid() {
        boolean b = false;

        // The typed current password is compared against two sources, the in-memory user and the
        // copy under SETTINGS_KEY_PASSWORD, and matching either one is enough.
        User user = ChatApp.getApp().getCurrentUser();
        SettingsPreferences settingsPreferences = new SettingsPreferences(getFragment().getActivity().getApplicationContext());
        String realPassword = settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_PASSWORD);

        String currentPassword = txtDialogCurrentPassword.getText().toString();
        String newPassword = txtDialogNewPassword.getText().toString();
        String newPasswordVerify = txtDialogVerifyNewPassword.getText().toString();

        // Checks run in order and stop at the first failure. For example, with "abc" stored in
        // both places and "abd" typed, both comparisons fail, so only the current-password field
        // gets an error and shakes.
        b = currentPassword.equals(user.getPassword()) || currentPassword.equals(realPassword);
        if (!b) {
            txtDialogCurrentPassword.setError("wrong password");
            YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogCurrentPassword);
        }else {
            b = !newPassword.isEmpty();
            if (!b) {
                txtDialogNewPassword.setError("New Password cannot be empty");
                YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogNewPassword);
            } else {
                // isCharactersCountValid tests each field against the character limits configured
                // on that MaterialEditText. No error text is set at this step; only the failing
                // fields shake.
                b = txtDialogNewPassword.isCharactersCountValid() && txtDialogVerifyNewPassword.isCharactersCountValid();
                if( !b ) {
                    if (!txtDialogNewPassword.isCharactersCountValid()) {
                        YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogNewPassword);
                    }

                    if (!txtDialogVerifyNewPassword.isCharactersCountValid()) {
                        YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogVerifyNewPassword);
                    }
                }else {
                    // The match is checked last, so a mismatch is reported only after both lengths
                    // have passed.
                    b = newPassword.equals(newPasswordVerify);
                    if (!b) {
                        txtDialogVerifyNewPassword.setError("Password must match");
                        YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogNewPassword);
                        YoYo.with(Techniques.Shake).duration(1000).playOn(txtDialogVerifyNewPassword);
                    }
                }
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
