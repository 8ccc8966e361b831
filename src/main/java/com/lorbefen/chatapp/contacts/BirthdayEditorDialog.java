/*
 * Edits the user's birthday with a DatePicker and submits it with the same SetPropertyService
 * flow, under the "birthday" property. getValue turns the picker's date into yyyy-MM-dd text.
 * setValue converts the user's ChatAppDate through Utils.toCalendar and loads it into the picker.
 * On success the dialog is dismissed and the profile is reloaded. On failure the dialog stays
 * open.
 */
package com.lorbefen.chatapp.contacts;

import android.widget.DatePicker;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.BaseInputDialog;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.ChatAppDate;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;

import java.util.Calendar;

public class BirthdayEditorDialog extends BaseInputDialog {

    private DatePicker dateDialogBirthdate;
    private ProfileFragment profileFragment;

    public BirthdayEditorDialog(BaseFragment fragment) {
        super(fragment);
        // Any fragment that is not a ProfileFragment makes this cast throw ClassCastException.
        setProfileFragment((ProfileFragment) fragment);
        setProperty("birthday");
        setLayoutId(R.layout.view_property_edit_birthday);
        setOnApply(new BaseInputDialog.OnApply() {
            @Override
            public void onApply(Object value) {
                if(value == null)
                    return;
                // The overlay is hidden again in onPostExecute.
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
                        Toast.makeText(getFragment().getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPostExecute() {
                        getFragment().hideProgressOverlay();
                    }
                });
            }
        });
        dateDialogBirthdate = (DatePicker)getDialog().getCustomView().findViewById(R.id.dateDialogBirthdate);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, so the picker shows the stored birthday each time the dialog
        // opens.
        setValue(getProfileFragment().getUser().getBirthday());
    }

    @Override
    public Object getValue() {
        int year  = dateDialogBirthdate.getYear();
        // DatePicker months run from 0 to 11, so adding 1 gives the calendar month: 5 March 2001
        // gives month 2, then 3.
        int month = dateDialogBirthdate.getMonth() + 1;
        int day   = dateDialogBirthdate.getDayOfMonth();
        // Zero-padding turns year 2001, month 3, day 5 into "2001-03-05".
        return String.format("%d-%02d-%02d", year, month, day);
    }

    @Override
    public void setValue(Object value) {
        // Any exception, including a null or non-ChatAppDate value, is swallowed, and the picker
        // keeps its current date.
        try {
            Calendar c = Utils.toCalendar((ChatAppDate) value);
            // Calendar.MONTH is zero-based like the picker, so it is passed through unchanged.
            dateDialogBirthdate.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean isValid() {
        // Any date the picker allows is accepted.
        return true;
    }

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
