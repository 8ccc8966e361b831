/*
 * Final sign-up step: the user must agree to the terms before the collected User, carried as JSON
 * in the "user" extra, is handed to SignUpActivity. onCreate makes part of the agreement sentence
 * tappable, and a tap opens a dialog whose Agree and Disagree buttons set or clear the checkbox.
 * done checks the box and starts SignUpActivity through the LoginFragment's activity, while prev
 * returns to the country/region screen. Both paths finish this screen.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.CheckBox;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class SignUpTermsAndConditionsActivity extends BaseActivity {
	private User user;

	private CheckBox chkTermsAndConditions;
	private TextView txtTermsAndConditions;
	private View layoutTermsAndConditions;

	private MaterialDialog termsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_terms_and_conditions);
		setTitle("Sign Up - Terms and Conditions");

		String userJsonStr = getIntent().getStringExtra("user");

		user = new Gson().fromJson(userJsonStr, User.class);

		chkTermsAndConditions = (CheckBox) findViewById(R.id.chkTermsAndConditions);
		txtTermsAndConditions = (TextView) findViewById(R.id.txtTermsAndConditions);
		layoutTermsAndConditions = findViewById(R.id.layoutTermsAndConditions);

		SpannableString termsStr = new SpannableString(
				getString(R.string.terms_agree_statement));
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				showTermsAndConditions();
			}
		};
		// Characters from index 23 up to, but not including, 43 of the string resource become the
		// link. If the resource text changes, these offsets must change with it, and an end past
		// the text length makes setSpan throw.
		termsStr.setSpan(clickableSpan, 23, 43, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtTermsAndConditions.setText(termsStr);
		// Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
		txtTermsAndConditions.setMovementMethod(LinkMovementMethod
				.getInstance());
	}

	public void showTermsAndConditions() {
		// The dialog is built on the first tap and reused, so later taps show the same instance
		// with the same checkbox callbacks.
		if (termsDialog == null) {
			termsDialog = new MaterialDialog.Builder(this)
					.title("Terms and Conditions")
					.titleColorRes(R.color.chatapp_dark_text)
					.customView(R.layout.view_terms, false)
					.positiveText("Agree")
					.positiveColorRes(android.R.color.holo_blue_light)
					.negativeText("Disagree")
					.negativeColorRes(R.color.chatapp_grey_text)
					.callback(new MaterialDialog.ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {
							chkTermsAndConditions.setChecked(true);
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							chkTermsAndConditions.setChecked(false);
						}
					}).build();
		}

		termsDialog.show();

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

		case R.id.btnDone:

			done();

			break;

		}
	}

	private void prev() {
		Intent i = new Intent(this, SignUpCountryRegionActivity.class);
		i.putExtra("user", new Gson().toJson(user));
		startActivity(i, false);
		finish();
	}

	private void done() {
		boolean ok = true;

		if (!chkTermsAndConditions.isChecked()) {
			Toast.makeText(getApplicationContext(),
					"You must agree to the terms and conditions",
					Toast.LENGTH_SHORT).show();
			YoYo.with(Techniques.Shake).duration(1000)
					.playOn(layoutTermsAndConditions);
			ok = false;
		}

		if (ok) {
			Intent i = new Intent(this, SignUpActivity.class);
			i.putExtra("user", new Gson().toJson(user));
			// Launching for a result from the login fragment's activity sends the REQUEST_SIGN_UP
			// result to that activity, because this one finishes right after.
			LoginFragment.activeLoginFragment.getBaseActivity()
					.startActivityForResult(i, LoginFragment.REQUEST_SIGN_UP, true);
			finish();
		}
	}

}
