/*
 * Collects and confirms a password for the sign-up User carried as JSON in the "user" extra. If a
 * password is already stored, onCreate fills both fields with it, so a returning user passes the
 * match check. Back stores the trimmed first field without checks and opens the username screen.
 * Next validates, stores the password and opens the email screen, and both directions finish this
 * screen.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SignUpPasswordActivity extends BaseActivity {
	private User user;

	private MaterialEditText txtPassword, txtVerifyPassword;
	private View layoutPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_password);
		setTitle("Sign Up - Password");

		String userJsonStr = getIntent().getStringExtra("user");

		user = new Gson().fromJson(userJsonStr, User.class);

		txtPassword = (MaterialEditText) findViewById(R.id.txtPassword);
		txtVerifyPassword = (MaterialEditText) findViewById(R.id.txtVerifyPassword);
		layoutPassword = findViewById(R.id.layoutPassword);

		if (user.getPassword() != null && !user.getPassword().isEmpty()) {
			txtPassword.setText(user.getPassword());
			txtVerifyPassword.setText(user.getPassword());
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

			hideKeyboard(txtPassword.getWindowToken());
			hideKeyboard(txtVerifyPassword.getWindowToken());

			break;

		case R.id.btnNext:

			next();

			break;

		}

	}

	private void prev() {
		String password = txtPassword.getText().toString().trim();

		user.setPassword(password);

		Intent i = new Intent(this, SignUpUsernameActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, false);
		finish();
	}

	private void next() {
		boolean ok = true;

		String password = txtPassword.getText().toString().trim();
		String verifyPassword = txtVerifyPassword.getText().toString().trim();

		// The checks form an else-if chain, so only the first failure is shown, in the order
		// empty, then length, then mismatch.
		if (password.isEmpty()) {
			txtPassword.setError("Password cannot be empty");
			txtPassword.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutPassword);
			ok = false;
		} else if (!txtPassword.isCharactersCountValid()) {
			txtPassword.setError("Password must be 6-20 characters");
			txtPassword.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutPassword);
			ok = false;
		} else if (!password.equals(verifyPassword)) {
			txtVerifyPassword.setError("Passwords must match");
			txtVerifyPassword.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutPassword);
			ok = false;
		}

		if (ok) {
			user.setPassword(password);

			Intent i = new Intent(this, SignUpEmailActivity.class);
			i.putExtra("user", new Gson().toJson(user));
			startActivity(i, true);
			finish();
		}
	}

}
