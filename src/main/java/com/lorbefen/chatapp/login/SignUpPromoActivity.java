/*
 * Shows a promo field in the sign-up flow and forwards the User, carried as JSON in the "user"
 * extra, unchanged. The field's text is never read or stored in the User, and next applies no
 * check. Back opens the password screen, next opens the terms screen, and both finish this one.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SignUpPromoActivity extends BaseActivity {
	private User user;

	private MaterialEditText txtPromo;
	private View layoutPromo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_promo);
		setTitle("Sign Up - Promo");

		String userJsonStr = getIntent().getStringExtra("user");

		user = new Gson().fromJson(userJsonStr, User.class);

		txtPromo = (MaterialEditText) findViewById(R.id.txtPromo);
		layoutPromo = findViewById(R.id.layoutPromo);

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

			hideKeyboard(txtPromo.getWindowToken());

			break;

		case R.id.btnNext:

			next();

			break;

		}

	}

	/**
	 * The User is re-encoded as it was received, so whatever earlier screens stored passes
	 * straight through.
	 */
	private void prev() {
		Intent i = new Intent(this, SignUpPasswordActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, false);
		finish();
	}

	private void next() {
		Intent i = new Intent(this, SignUpTermsAndConditionsActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, true);
		finish();
	}

}
