/*
 * An account settings screen that shows the signed-in user's email and routes taps to email
 * change, password change, blocked users and account deletion. The email and password dialogs are
 * created the first time they are needed and reused after that. Deletion goes through a yes or no
 * confirmation before the password dialog appears.
 */
package com.lorbefen.chatapp.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.contacts.BlockedUsersActivity;
import com.lorbefen.chatapp.contacts.ChangeEmailEditorDialog;
import com.lorbefen.chatapp.contacts.ChangePasswordEditorDialog;
import com.lorbefen.chatapp.contacts.DeleteAccountConfirmPasswordDialog;
import com.lorbefen.chatapp.ui.KeyValueButton;
import com.guiang.chatapp.indonesia.R;

public class MyAccountFragment extends BaseFragment {
    /**
     * Bound in onViewCreated; populate needs it to be set.
     */
    private KeyValueButton kvEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        kvEmail = (KeyValueButton) getView().findViewById(R.id.kvEmail);

        populate();
    }

    /**
     * Reads the email from the current user each time it is called, so calling it again refreshes
     * the shown value.
     */
    public void populate() {
        kvEmail.setValue(ChatApp.getApp().getCurrentUser().getEmail());
    }

    private ChangePasswordEditorDialog changePasswordEditorDialog;
    private void openChangePassword() {
        // Created once with this fragment and reused, so any state the dialog keeps carries over
        // between openings.
        if (changePasswordEditorDialog == null) {
            changePasswordEditorDialog = new ChangePasswordEditorDialog(getThisFragment());
        }
        changePasswordEditorDialog.show();
    }

    private ChangeEmailEditorDialog changeEmailEditorDialog;
    private void openChangeEmail() {
        if (changeEmailEditorDialog == null) {
            changeEmailEditorDialog = new ChangeEmailEditorDialog(getThisFragment());
        }
        changeEmailEditorDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);
        getBaseActivity().setTitle(getString(R.string.title_my_account));
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;
            case R.id.kvEmail:
                openChangeEmail();
                break;
            case R.id.kvPassword:
                openChangePassword();
                break;
            case R.id.kvBlockedUsers:
                i = new Intent(getActivity().getApplicationContext(), BlockedUsersActivity.class);
                getBaseActivity().startActivity(i, true);
                break;
            case R.id.kvDeleteAccount:
                deleteAccount();
                break;
        }
    }

    private DeleteAccountConfirmPasswordDialog deleteAccountConfirmPasswordDialog;
    /**
     * A new confirmation dialog is built on every call. The password dialog behind it is cached
     * and reused, just like the email and password editors.
     */
    public void deleteAccount() {
        new ConfirmationMaterialDialogBuilder(getBaseActivity())
            .title(String.format("%s Delete My Account", getBaseActivity().getString(R.string.icon_warning)))
            .content("Are you sure you want to delete your account?")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    if (deleteAccountConfirmPasswordDialog == null) {
                        deleteAccountConfirmPasswordDialog = new DeleteAccountConfirmPasswordDialog(getThisFragment());
                    }
                    deleteAccountConfirmPasswordDialog.show();
                }
            })
            .build()
            .show();
    }
}
