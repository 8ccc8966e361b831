/*
 * Adds a contact by the username or email typed into a dialog tied to ContactsFragment. On apply
 * the dialog is hidden, not dismissed, while AddContactService runs. Success dismisses the dialog,
 * shows a toast and reloads the contacts. Failure hides the overlay, shows the message, re-shows
 * the same dialog and shakes the field so the text can be corrected.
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

public class AddUsernameEmailDialog extends BaseInputDialog {

    private MaterialEditText txtDialogUsernameEmail;
    private ContactsFragment contactsFragment;

    public AddUsernameEmailDialog(BaseFragment fragment) {
        super(fragment);
        // Any fragment that is not a ContactsFragment makes this cast throw ClassCastException.
        setContactsFragment((ContactsFragment) fragment);
        setLayoutId(R.layout.view_add_username_email);
        setOnApply(new BaseInputDialog.OnApply() {
            @Override
            public void onApply(Object value) {
                if(value == null)
                    return;

                // hide keeps the dialog and its text alive so onFail can show it again.
                getDialog().hide();

                getFragment().showProgressOverlay("Adding Contact...");
                Service.AddContactService addContactService = new Service.AddContactService(getContactsFragment().getBaseActivity(), (String)getValue());
                addContactService.execute(new CustomFutureCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // The overlay is not hidden on this path, because onPostExecute is empty
                        // and only onFail hides it.
                        dismiss();
                        Toast.makeText(getFragment().getActivity().getApplicationContext(), "Contact added.", Toast.LENGTH_SHORT).show();
                        getContactsFragment().getContacts(true, "Retrieving Contacts..."); //refresh contacts
                    }

                    @Override
                    public void onFail(String message) {
                        getFragment().hideProgressOverlay();
                        Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        getDialog().show();

                        YoYo.with(Techniques.Shake)
                                .duration(1000)
                                .playOn(txtDialogUsernameEmail);
                    }

                    @Override
                    public void onPostExecute() {
                    }
                });
            }
        });
        txtDialogUsernameEmail = (MaterialEditText)getDialog().getCustomView().findViewById(R.id.txtDialogUsernameEmail);
    }

    @Override
    public void show() {
        super.show();
        // Clears the field on every show, so earlier input never carries over.
        setValue("");
    }

    @Override
    public Object getValue() {
        return txtDialogUsernameEmail.getText().toString().trim();
    }

    @Override
    public void setValue(Object value) {
        // A null value throws NullPointerException from toString; show passes "".
        txtDialogUsernameEmail.setText(value.toString());
    }

    @Override
    public boolean isValid() {
        // Every input passes, including an empty string after trimming, and goes straight to the
        // service.
        return true;
    }

    public ContactsFragment getContactsFragment() {
        return contactsFragment;
    }

    public void setContactsFragment(ContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }
}
