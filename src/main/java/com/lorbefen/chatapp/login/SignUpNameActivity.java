/*
 * Collects first and last name for the sign-up User, which is passed between screens as JSON in
 * the "user" extra. onCreate decodes the User and splits any stored name back into the two fields.
 * onClick routes prev, cancel and next, and taps on the background layout hide the keyboard. Both
 * directions join the trimmed fields as "first last" into the User, re-encode it and finish; back
 * leads to the email screen and forward to the birthdate screen.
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

public class SignUpNameActivity extends BaseActivity {
	private User user;

	private MaterialEditText txtFirstName, txtLastName;
	private View layoutName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_name);
		setTitle("Sign Up - Name");

		String userJsonStr = getIntent().getStringExtra("user");

		user = new Gson().fromJson(userJsonStr, User.class);

		txtFirstName = (MaterialEditText) findViewById(R.id.txtFirstName);
		txtLastName = (MaterialEditText) findViewById(R.id.txtLastName);
		layoutName = findViewById(R.id.layoutName);

		if (user.getName() != null && !user.getName().isEmpty()) {
			// Splitting at the first space, a name like "Ana Maria Cruz" reloads as first "Ana" and
			// last "Maria Cruz".
			String[] nameArr = user.getName().split(" ", 2);

			if (nameArr.length > 0) {
				txtFirstName.setText(nameArr[0]);
			}

			if (nameArr.length > 1) {
				txtLastName.setText(nameArr[1]);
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

		case R.id.relativeLayout:

			hideKeyboard(txtFirstName.getWindowToken());
			hideKeyboard(txtLastName.getWindowToken());

			break;

		case R.id.btnNext:

			next();

			break;

		}

	}

	private void prev() {
		String firstName = txtFirstName.getText().toString().trim();
		String lastName = txtLastName.getText().toString().trim();

		user.setName(String.format("%s %s", firstName, lastName));

		Intent i = new Intent(this, SignUpEmailActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, false);
		finish();
	}

	private void next() {
		// Both checks always run, so both fields can show errors at once; when both are empty the
		// later requestFocus wins and the last-name field keeps focus.
		boolean ok = true;

		String firstName = txtFirstName.getText().toString().trim();
		String lastName = txtLastName.getText().toString().trim();

		if (firstName.isEmpty()) {
			txtFirstName.setError("First name cannot be empty");
			txtFirstName.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutName);
			ok = false;
		}

		if (lastName.isEmpty()) {
			txtLastName.setError("Last name cannot be empty");
			txtLastName.requestFocus();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutName);
			ok = false;
		}

		if (ok) {
			// For example "Ana" and "Cruz" become "Ana Cruz", which onCreate later splits back at
			// the first space.
			user.setName(String.format("%s %s", firstName, lastName));

			Intent i = new Intent(this, SignUpBirthdateActivity.class);
			i.putExtra("user", new Gson().toJson(user));
			startActivity(i, true);
			finish();
		}
	}

}
