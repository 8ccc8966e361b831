/*
 * Edits the user's up to three interests in a dialog of three text fields and submits them as one
 * pipe-joined string. show() fills the fields from the profile fragment's user, getValue() joins
 * the trimmed non-empty fields, and isValid() checks each field's character count. The OnApply set
 * in the constructor sends the joined string through SetPropertyService under the property
 * "interest". On success it closes the dialog and asks the profile fragment to load the profile
 * again, and the progress overlay is hidden after either outcome.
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

import java.util.List;

public class InterestsEditorDialog extends BaseInputDialog {

    //region Properties
    private ProfileFragment profileFragment;
    private MaterialEditText txtDialogInterest1;
    private MaterialEditText txtDialogInterest2;
    private MaterialEditText txtDialogInterest3;
    //endregion

    //region Constructor
    public InterestsEditorDialog(BaseFragment fragment) {
        super(fragment);
        // The cast requires the passed fragment to be a ProfileFragment, since the apply callback
        // and show() both reach the user and the profile reload through it.
        setProfileFragment((ProfileFragment) fragment);
        setProperty("interest");
        setLayoutId(R.layout.view_property_edit_interests);
        setOnApply(new OnApply() {
            @Override
            public void onApply(Object value) {
                if (value != null) {
                    // The overlay is cleared in onPostExecute, which is overridden alongside both
                    // the success and failure handlers, so it is meant to stay up only while the
                    // request is pending.
                    getFragment().showProgressOverlay("Submitting");

                    // The submitted text is taken from getValue() at apply time, so it reflects
                    // the three fields exactly as they are then.
                    Service.SetPropertyService service = new Service.SetPropertyService(getProfileFragment().getBaseActivity(),
                            getProperty(),
                            (String) getValue());

                    service.execute(new CustomFutureCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            dismiss();
                            getProfileFragment().retrieveProfile();
                        }

                        @Override
                        public void onFail(String message) {
                            // On failure the dialog is not dismissed, so the typed interests stay
                            // in place for another try.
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

        // These lookups read the custom view of the dialog set up by the base constructor, so they
        // must come after super(fragment).
        txtDialogInterest1 = (MaterialEditText)getDialog().getCustomView().findViewById(R.id.txtDialogInterest1);
        txtDialogInterest2 = (MaterialEditText)getDialog().getCustomView().findViewById(R.id.txtDialogInterest2);
        txtDialogInterest3 = (MaterialEditText)getDialog().getCustomView().findViewById(R.id.txtDialogInterest3);
    }
    //endregion

    //region Overriden Methods
    public void show() {
        super.show();
        // Runs after super.show(), so the fields are refilled from the stored user every time the
        // dialog opens, replacing any text left from an earlier opening.
        setValue(getProfileFragment().getUser().getInterest());
    }

    @Override
    public Object getValue() {
        //"aa|bb|cc"

        String int1 = txtDialogInterest1.getText().toString().trim();
        String int2 = txtDialogInterest2.getText().toString().trim();
        String int3 = txtDialogInterest3.getText().toString().trim();

        // Only non-empty fields are added, and the second and third are prefixed with a separator.
        // For "aa", "", "cc" the result is "aa|cc". For "", "bb", "cc" it is "|bb|cc", which
        // setValue splits back into an empty first field followed by "bb" and "cc".
        String interests = "";

        if (int1 != null && !int1.isEmpty()) {
            interests += int1;
        }

        if (int2 != null && !int2.isEmpty()) {
            interests += "|" + int2;
        }

        if (int3 != null && !int3.isEmpty()) {
            interests += "|" + int3;
        }

        return interests;
    }

    @Override
    public void setValue(Object value) {
        // Clearing first means a value with fewer entries, or a null value, leaves no text from
        // the previous value in the unused fields.
        txtDialogInterest1.setText("");
        txtDialogInterest2.setText("");
        txtDialogInterest3.setText("");

        if (value != null) {
            if(value.getClass() == String.class) {
                if(!((String)value).trim().isEmpty()) {
                    // The pipe is escaped because split takes a regular expression. Split drops
                    // trailing empty pieces, so "aa||" yields one entry, and any pieces beyond the
                    // third are not shown.
                    String[] intArr = value.toString().split("\\|");
                    txtDialogInterest1.setText(intArr[0]);

                    if (intArr.length > 1)
                        txtDialogInterest2.setText(intArr[1]);

                    if (intArr.length > 2)
                        txtDialogInterest3.setText(intArr[2]);
                }
            }
            else {
                // Any non-String value is treated as a list of strings, and only its first three
                // items are shown.
                List<String> interestsArr = (List<String>)value;

                if (interestsArr.size() > 0)
                    txtDialogInterest1.setText(interestsArr.get(0));

                if (interestsArr.size() > 1)
                    txtDialogInterest2.setText(interestsArr.get(1));

                if (interestsArr.size() > 2)
                    txtDialogInterest3.setText(interestsArr.get(2));
            }
        }
    }

    @Override
    public boolean isValid() {
        boolean valid = txtDialogInterest1.isCharactersCountValid() &&
                txtDialogInterest2.isCharactersCountValid() &&
                txtDialogInterest3.isCharactersCountValid();

        // Each failing field is shaken for 1000 ms, so every invalid field is marked, not only the
        // first one found.
        if (!valid) {
            if (!txtDialogInterest1.isCharactersCountValid()) {
                YoYo.with(Techniques.Shake)
                .duration(1000)
                .playOn(txtDialogInterest1);
        }

            if (!txtDialogInterest2.isCharactersCountValid()) {
                YoYo.with(Techniques.Shake)
                .duration(1000)
                .playOn(txtDialogInterest2);
        }

            if (!txtDialogInterest3.isCharactersCountValid()) {
                YoYo.with(Techniques.Shake)
                .duration(1000)
                .playOn(txtDialogInterest3);
            }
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
