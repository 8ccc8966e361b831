/*
 * Asks for the current password before deleting the signed-in account. isValid compares the typed
 * text with the password held on the current User and with the one stored in SettingsPreferences.
 * The apply callback calls the delete service for the current username. On success it clears every
 * setting, drops the app's user and token, opens the login screen and finishes the current
 * activity. The field is emptied each time the dialog is shown.
 */
package com.lorbefen.chatapp.contacts;

import android.content.Intent;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseInputDialog;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.settings.MyAccountFragment;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class DeleteAccountConfirmPasswordDialog extends BaseInputDialog {
    private MaterialEditText txtDialogCurrentPassword;
    private MyAccountFragment fragment;

    public DeleteAccountConfirmPasswordDialog(BaseFragment fragment) {
        super(fragment);

        // The cast means only a MyAccountFragment can be passed; any other fragment throws
        // ClassCastException here.
        setMyAccountFragment((MyAccountFragment) fragment);
        setProperty("password");
        setLayoutId(R.layout.view_delete_account_confirm_password);
        setOnApply(new OnApply(){

            @Override
            public void onApply(Object value) {
                getFragment().showProgressOverlay("Submitting");
                // The request carries only the current username; the value handed to onApply is
                // not used.
                Service.DeleteAccountService deleteAccountService = new Service.DeleteAccountService(getMyAccountFragment().getBaseActivity(), ChatApp.getApp().getCurrentUser().getUsername());
                deleteAccountService.execute(new CustomFutureCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        dismiss();

                        Toast.makeText(getFragment().getActivity().getApplicationContext(), "My account was deleted.", Toast.LENGTH_SHORT).show();
                        // Settings, user and token are cleared before the login screen starts, so
                        // it opens with no saved session data.
                        SettingsPreferences.removeAll(getFragment().getActivity().getApplicationContext());
                        ChatApp.getApp().setUser(null);
                        ChatApp.getApp().setToken(null);

                        Intent intent = new Intent(getFragment().getActivity().getApplicationContext(), LoginActivity.class);
                        getFragment().getActivity().startActivity(intent);
                        getFragment().getBaseActivity().finish();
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

        });

        txtDialogCurrentPassword = (MaterialEditText) getDialog().getCustomView().findViewById(R.id.txtDialogCurrentPassword);
    }

    @Override
    public void show() {
        super.show();
        txtDialogCurrentPassword.setText("");
    }

    @Override
    public Object getValue() {
        return txtDialogCurrentPassword.getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // The argument is ignored and the field is always cleared.
        txtDialogCurrentPassword.setText("");
    }

    @Override
    public boolean isValid() {
        User u = ChatApp.getApp().getCurrentUser();
        SettingsPreferences settingsPreferences = new SettingsPreferences(getFragment().getActivity().getApplicationContext());
        String realPassword = settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_PASSWORD);

        String currentPassword = txtDialogCurrentPassword.getText().toString();
        // Either match is enough, so text equal to the stored preference passes even if the User
        // object holds a different password.
        boolean result = currentPassword.equals(u.getPassword()) || currentPassword.equals(realPassword);

        if (!result) {
            txtDialogCurrentPassword.setError("wrong password");
            // A failed check marks the field with an error and shakes it for 1000 ms.
            YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .playOn(txtDialogCurrentPassword);
        }

        return result;
    }

    public MyAccountFragment getMyAccountFragment() {
        return fragment;
    }

    public void setMyAccountFragment(MyAccountFragment myAccountFragment) {
        this.fragment = myAccountFragment;
    }
}
