/*
 * Collects a username for the sign-up User carried as JSON in the "user" extra and passes it on to
 * the password screen. There is no back step, only cancel, next and background taps that hide the
 * keyboard. onCreate refills the field from any stored username, so returning here from the
 * password screen keeps the earlier entry.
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

public class SignUpUsernameActivity extends BaseActivity {
	private User user;

	private MaterialEditText txtUsername;
	private View layoutUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_username);
		setTitle("Sign Up - Username");

		String userJsonStr = getIntent().getStringExtra("user");

		user = new Gson().fromJson(userJsonStr, User.class);

		txtUsername = (MaterialEditText) findViewById(R.id.txtUsername);
		layoutUsername = findViewById(R.id.layoutUsername);

		if (user.getUsername() != null && !user.getUsername().isEmpty()) {
			txtUsername.setText(user.getUsername());
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnCancel:

			onBackPressed();

			break;

		case R.id.relativeLayout:

			hideKeyboard(txtUsername.getWindowToken());

			break;

		case R.id.btnNext:

			next();

			break;

		}

	}

	private void next() {
		boolean ok = true;

		String username = txtUsername.getText().toString().trim();

		// Only one error shows at a time: first the empty check, then the character-count limits
		// configured on the MaterialEditText, which this class does not set.
		if (username.isEmpty()) {
			txtUsername.setError("Username cannot be empty");
			txtUsername.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutUsername);
			ok = false;
		} else if (!txtUsername.isCharactersCountValid()) {
			txtUsername.setError("Username must be 6-20 characters");
			txtUsername.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutUsername);
			ok = false;
		}

		if (ok) {
			// The trimmed value is stored, so "  alice99 " becomes "alice99".
			user.setUsername(username);

			Intent i = new Intent(this, SignUpPasswordActivity.class);
			i.putExtra("user", new Gson().toJson(user));
			startActivity(i, true);
			finish();
		}
	}

}
