/*
 * One step of a multi-screen sign-up flow that reads a User passed as JSON in the "user" intent
 * extra, shows its email in both email fields, and passes the updated User on as JSON. Next
 * validates the two fields and moves forward to the name step. Prev stores the email without
 * checks and moves back to the password step. Either way the screen finishes itself, so the User
 * travels only through the intent extra and not through a back stack.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SignUpEmailActivity extends BaseActivity {
  private MaterialEditText txtEmail, txtVerifyEmail;
  private View layoutEmail;
  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sign_up_email);
    setTitle("Sign Up - Email");

    String userJsonStr = getIntent().getStringExtra("user");
    // The previous step must put a User JSON object in the "user" extra, because the code below
    // reads from user without a null check.
    user = new Gson().fromJson(userJsonStr, User.class);

    txtEmail = (MaterialEditText)findViewById(R.id.txtEmail);
    txtVerifyEmail = (MaterialEditText)findViewById(R.id.txtVerifyEmail);

    layoutEmail = findViewById(R.id.layoutEmail);

    // Both fields get the same stored value, so an email saved earlier passes the match check
    // again without retyping.
    if (user.getEmail() != null && !user.getEmail().isEmpty()) {
      txtEmail.setText(user.getEmail());
      txtVerifyEmail.setText(user.getEmail());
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
      case R.id.relativeLayout:
        // A tap on the background layout hides the soft keyboard for both fields, since either one
        // may hold focus.
        hideKeyboard(txtEmail.getWindowToken());
        hideKeyboard(txtVerifyEmail.getWindowToken());
        break;
      case R.id.btnNext:
        next();
        break;
    }
  }

  private void prev() {
    // No validation here, so an empty or malformed email is carried back and kept in the JSON.
    String email = txtEmail.getText().toString().trim();

    user.setEmail(email);

    Intent i = new Intent(this, SignUpPasswordActivity.class);
    i.putExtra("user", new Gson().toJson(user));
    startActivity(i, true);
    finish();
  }

  private void next() {
    boolean ok = true;
    String email = txtEmail.getText().toString().trim();
    String verifyEmail = txtVerifyEmail.getText().toString().trim();

    if (email.isEmpty()) {
      txtEmail.setError("Email cannot be empty");
      txtEmail.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutEmail);
      ok = false;
    }
    else if (!Utils.isValidEmail(email)) {
      txtEmail.setError("Email must be valid");
      txtEmail.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutEmail);
      ok = false;
    }
    else if (!email.equals(verifyEmail)) {
      txtVerifyEmail.setError("Emails must match");
      txtVerifyEmail.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutEmail);
      ok = false;
    }

    if (ok) {
      user.setEmail(email);

      Intent i = new Intent(this, SignUpNameActivity.class);
      i.putExtra("user", new Gson().toJson(user));
      startActivity(i, true);
      finish();
    }
  }
}
