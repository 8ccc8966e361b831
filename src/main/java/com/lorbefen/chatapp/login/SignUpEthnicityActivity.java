/*
 * Ethnicity step of the same sign-up flow. It rebuilds the User from the "user" JSON extra and
 * fills a spinner from the ethnicity string array. It reselects the stored value when that value
 * equals an entry exactly, and otherwise the spinner keeps its default first item. Prev (to the
 * birthdate step) and next (to the gender step) both save the current selection before forwarding
 * the User as JSON and finishing, so the choice survives moving in either direction.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class SignUpEthnicityActivity extends BaseActivity {
  private Spinner spnEthnicity;
  private ArrayAdapter<CharSequence> ethnicityAdapter;
  private View layoutEthnicity;
  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sign_up_ethnicity);
    setTitle("Sign Up - Ethnicity");

    String userJsonStr = getIntent().getStringExtra("user");
    user = new Gson().fromJson(userJsonStr, User.class);

    spnEthnicity = (Spinner)findViewById(R.id.spnEthnicity);

    layoutEthnicity = findViewById(R.id.layoutEthnicity);

    ethnicityAdapter = ArrayAdapter.createFromResource(this.getApplicationContext(), R.array.list_ethnicity, R.layout.row_spinner_item);

    spnEthnicity.setAdapter(ethnicityAdapter);

    // The match is an exact, case-sensitive string comparison. A stored value that is not in the
    // array leaves the spinner on its first entry.
    if (user.getEthnicity() != null && !user.getEthnicity().isEmpty()) {
      for (int i = 0; i < ethnicityAdapter.getCount(); i++) {
        if (ethnicityAdapter.getItem(i).toString().equals(user.getEthnicity())) {
          spnEthnicity.setSelection(i);
          break;
        }
      }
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

  private void prev() {
    // Unlike next, this passes false as the second startActivity argument.
    user.setEthnicity((String) spnEthnicity.getSelectedItem());

    Intent i = new Intent(this, SignUpBirthdateActivity.class);
    i.putExtra("user", new Gson().toJson(user));
    startActivity(i, false);
    finish();
  }

  private void next() {
    user.setEthnicity((String) spnEthnicity.getSelectedItem());

    Intent i = new Intent(this, SignUpGenderActivity.class);
    i.putExtra("user", new Gson().toJson(user));
    startActivity(i, true);
    finish();
  }
}
