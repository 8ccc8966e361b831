/*
 * Wizard step for the birthdate. It reads the User from the "user" extra and shows the saved
 * birthday in a DatePicker if there is one. Prev and next both store the picked date, pass the
 * User on to the name step or the ethnicity step, and finish this step, so the wizard keeps one
 * step on the back stack.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.ChatAppDate;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

import java.util.Calendar;

/**
 * Wizard step for the birthday; the month is stored 1-based, as Utils.toCalendar reads it.
 */
public class SignUpBirthdateActivity extends BaseActivity {
    private User user;

    private DatePicker dateBirthdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_birthdate);
        setTitle("Sign Up - Birthdate");

        String userJsonStr = getIntent().getStringExtra("user");
        user = new Gson().fromJson(userJsonStr, User.class);

        dateBirthdate = (DatePicker) findViewById(R.id.dateBirthdate);

        if (user.getBirthday() != null) {
            // Calendar.MONTH is 0-based, as DatePicker.updateDate expects.
            Calendar c = Utils.toCalendar(user.getBirthday());
            dateBirthdate.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrev:
                prev();
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
            case R.id.btnNext:
                next();
                break;
        }
    }

    private void setBirthday() {
        ChatAppDate birthday = new ChatAppDate();
        birthday.setYear(dateBirthdate.getYear());
        // DatePicker months are 0-based; for example March gives 2 and is stored as 3.
        birthday.setMonth(dateBirthdate.getMonth() + 1);
        birthday.setDay(dateBirthdate.getDayOfMonth());
        user.setBirthday(birthday);
    }

    private void prev() {
        // The date is stored before going back as well, so the choice survives a return to this
        // step.
        setBirthday();

        Intent i = new Intent(this, SignUpNameActivity.class);
        i.putExtra("user", new Gson().toJson(user));
        startActivity(i, false);
        finish();
    }

    private void next() {
        setBirthday();

        Intent i = new Intent(this, SignUpEthnicityActivity.class);
        i.putExtra("user", new Gson().toJson(user));
        startActivity(i, true);
        finish();
    }
}
