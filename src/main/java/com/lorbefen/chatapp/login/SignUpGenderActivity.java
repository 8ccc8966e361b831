/*
 * Lets the user pick a gender for a sign-up User that arrives as JSON in the "user" extra and
 * leaves, updated, as JSON in the same extra. onCreate decodes the User and preselects a radio
 * button from any stored gender, and onClick routes the prev, cancel and next buttons. Going back
 * records the choice and opens the ethnicity screen. Going forward requires a choice and opens the
 * country/region screen, and either way this screen finishes.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class SignUpGenderActivity extends BaseActivity {
	private User user;

	private RadioGroup rdoGrpGender;
	private View layoutGender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_gender);
		setTitle("Sign Up - Gender");

		String userJsonStr = getIntent().getStringExtra("user");

		user = new Gson().fromJson(userJsonStr, User.class);

		rdoGrpGender = (RadioGroup) findViewById(R.id.rdoGrpGender);
		layoutGender = findViewById(R.id.layoutGender);

		// A stored "m" checks the male button, and any other non-empty value checks the female
		// button.
		if (user.getGender() != null && !user.getGender().isEmpty()) {
			rdoGrpGender.check(user.getGender().equals("m") ? R.id.rdoMale
					: R.id.rdoFemale);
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

		user.setGender(rdoGrpGender.getCheckedRadioButtonId() == R.id.rdoMale ? "m"
				: "f");

		Intent i = new Intent(this, SignUpEthnicityActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, false);
		finish();
	}

	private void next() {

		// -1 is the RadioGroup value for no selection, so next stays on this screen with a toast
		// and a shake until a button is chosen.
		if (rdoGrpGender.getCheckedRadioButtonId() == -1) {
			Toast.makeText(getApplicationContext(), "You must choose a gender",
					Toast.LENGTH_SHORT).show();
			YoYo.with(Techniques.Shake).duration(1000).playOn(layoutGender);
			return;
		}

		user.setGender(rdoGrpGender.getCheckedRadioButtonId() == R.id.rdoMale ? "m"
				: "f");

		Intent i = new Intent(this, SignUpCountryRegionActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, true);
		finish();
	}

}
