/*
 * Runs a sign-up form tied to a Facebook account. The uid and access token come from the host
 * activity's intent in onAttach. onViewCreated binds the fields and turns part of the terms
 * sentence into a link that opens a dialog whose buttons set the terms checkbox. register checks
 * every field, shakes each invalid section, and only if all pass sends FacebookRegisterService
 * with uid, token, username and password. On success it returns the username and password as
 * RESULT_OK extras and finishes the host activity.
 */
package com.lorbefen.chatapp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.CheckBox;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class FacebookSignUpFragment extends BaseFragment {

    private String uid;
    private String accessToken;

    private MaterialEditText txtUsername;
    private MaterialEditText txtPassword;
    private MaterialEditText txtVerifyPassword;
    private MaterialEditText txtPromo;
    private CheckBox chkTermsAndConditions;
    private TextView txtTermsAndConditions;
    private View layoutUsername;
    private View layoutPassword;
    private View layoutPromo;
    private View layoutTermsAndConditions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_sign_up, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before the view exists, so uid and accessToken are set before register can
        // run; a missing extra leaves that field null and it is passed to the service unchanged.
        Intent data = getActivity().getIntent();
        if (data.hasExtra("uid")) {
            setUid(data.getStringExtra("uid"));
        }
        if (data.hasExtra("accessToken")) {
            setAccessToken(data.getStringExtra("accessToken"));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtUsername = (MaterialEditText) getView().findViewById(R.id.txtUsername);
        txtPassword = (MaterialEditText) getView().findViewById(R.id.txtPassword);
        txtVerifyPassword = (MaterialEditText) getView().findViewById(R.id.txtVerifyPassword);
        txtPromo = (MaterialEditText) getView().findViewById(R.id.txtPromo);
        chkTermsAndConditions = (CheckBox) getView().findViewById(R.id.chkTermsAndConditions);
        txtTermsAndConditions = (TextView) getView().findViewById(R.id.txtTermsAndConditions);

        SpannableString termsStr = new SpannableString(getString(R.string.terms_agree_statement));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showTermsAndConditions();
            }
        };
        // The span runs from index 23 up to but not including 43 of the string resource; if that
        // text is shortened below 43 characters, setSpan throws IndexOutOfBoundsException, so
        // these offsets must follow any wording change.
        termsStr.setSpan(clickableSpan, 23, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTermsAndConditions.setText(termsStr);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan, and
        // the link would do nothing.
        txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        layoutUsername = getView().findViewById(R.id.layoutUsername);
        layoutPassword = getView().findViewById(R.id.layoutPassword);
        layoutPromo = getView().findViewById(R.id.layoutPromo);
        layoutTermsAndConditions = getView().findViewById(R.id.layoutTermsAndConditions);
    }

    /**
     * Built lazily on first use and reused afterwards. Agree checks the terms box and Disagree
     * unchecks it, so the dialog depends on onViewCreated having bound chkTermsAndConditions.
     */
    private MaterialDialog termsDialog;
    public void showTermsAndConditions() {
        if (termsDialog == null) {
            termsDialog = new MaterialDialog.Builder(getActivity())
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
                    })
                    .build();
        }
        termsDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume. Left slot 1 gets the back icon, which onClick maps to
        // onBackPressed; the other slots are cleared and the title is set to sign up.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);
        getBaseActivity().setTitle(getString(R.string.title_sign_up));
    }

    @Override
    public void onClick(View v) {
        // Only the back action and the sign-up button are handled; any other id is ignored.
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;
            case R.id.btnSignUp:
                register();
                break;
        }
    }

    private void register() {
        // Each check runs even after an earlier one fails, and ok collects the result, so all bad
        // sections shake together. Focus ends on the last failing field: an empty username plus
        // mismatched passwords shows both errors and leaves focus on the verify field.
        boolean ok = true;
        final String username = txtUsername.getText().toString().trim();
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
        // Both passwords are trimmed, so surrounding spaces are dropped before comparison and from
        // the value sent to the server and returned to the caller.
        final String password = txtPassword.getText().toString().trim();
        String verifyPassword = txtVerifyPassword.getText().toString().trim();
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
        // The box can be ticked directly or through the terms dialog; either satisfies this check.
        if (!chkTermsAndConditions.isChecked()) {
            Toast.makeText(getActivity().getApplicationContext(), "You must agree to the terms and conditions", Toast.LENGTH_SHORT).show();
            YoYo.with(Techniques.Shake).duration(1000).playOn(layoutTermsAndConditions);
            ok = false;
        }

        if (ok) {
            // Hiding the overlay is left to onPostExecute in the callback below; this method never
            // hides it itself.
            showProgressOverlay("Submitting");
            // username and password are final so this callback can put them in the result intent
            // after the request returns.
            Service.FacebookRegisterService registerService = new Service.FacebookRegisterService(getBaseActivity(), getUid(), getAccessToken(), username, password);
            registerService.execute(new CustomFutureCallBack() {
                @Override
                public void onSuccess(String result) {
                    Toast.makeText(getActivity().getApplicationContext(), "Sign Up Successful!", Toast.LENGTH_SHORT).show();
                    // The credentials go back to the activity that started this one through
                    // setResult, so the caller can read them from the result extras.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("username", username);
                    resultIntent.putExtra("password", password);
                    getBaseActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getBaseActivity().finish(true);
                }

                @Override
                public void onFail(String message) {
                    // On failure the form stays open with its input kept, so the user can correct
                    // it and press sign-up again.
                    Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPostExecute() {
                    hideProgressOverlay();
                }
            });
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

}
