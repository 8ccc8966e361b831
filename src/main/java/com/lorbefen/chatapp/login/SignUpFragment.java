/*
 * Single-screen registration form that validates every field, builds the register request's body
 * parameters, and submits them. On success it stores the returned token and the credentials, then
 * may push stored coordinates to the server before closing the host activity with RESULT_OK and
 * the username and password. The fields are bound in onViewCreated, so setUser, which prefills the
 * form from a User, works only after that point. setUser reads back the formats that register
 * writes: a space-joined name and a "country, region" string.
 */
package com.lorbefen.chatapp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.CheckBox;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.lorbefen.chatapp.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Calendar;

public class SignUpFragment extends BaseFragment {
  private MaterialEditText txtUsername, txtPassword, txtVerifyPassword, txtEmail, txtVerifyEmail, txtFirstName, txtLastName;
  private DatePicker dateBirthdate;
  private Spinner spnEthnicity, spnCountry, spnRegion;
  private RadioGroup rdoGrpGender;
  private CheckBox chkTermsAndConditions;
  private TextView txtTermsAndConditions;
  private MaterialDialog termsDialog;
  private ArrayAdapter<CharSequence> ethnicityAdapter, countryAdapter, regionAdapter;
  /**
   * These containers are only targets for the shake animation that marks a failing field group.
   */
  private View layoutUsername, layoutPassword, layoutEmail, layoutName, layoutBirthdate, layoutEthnicity, layoutCountryRegion, layoutGender, layoutTermsAndConditions;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_sign_up, container, false);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    txtUsername = (MaterialEditText)getView().findViewById(R.id.txtUsername);
    txtPassword = (MaterialEditText)getView().findViewById(R.id.txtPassword);
    txtVerifyPassword = (MaterialEditText)getView().findViewById(R.id.txtVerifyPassword);
    txtEmail = (MaterialEditText)getView().findViewById(R.id.txtEmail);
    txtVerifyEmail = (MaterialEditText)getView().findViewById(R.id.txtVerifyEmail);
    txtFirstName = (MaterialEditText)getView().findViewById(R.id.txtFirstName);
    txtLastName = (MaterialEditText)getView().findViewById(R.id.txtLastName);
    dateBirthdate = (DatePicker)getView().findViewById(R.id.dateBirthdate);
    spnEthnicity = (Spinner)getView().findViewById(R.id.spnEthnicity);
    rdoGrpGender = (RadioGroup)getView().findViewById(R.id.rdoGrpGender);
    spnCountry = (Spinner)getView().findViewById(R.id.spnCountry);
    spnRegion = (Spinner)getView().findViewById(R.id.spnRegion);
    chkTermsAndConditions = (CheckBox)getView().findViewById(R.id.chkTermsAndConditions);
    txtTermsAndConditions = (TextView)getView().findViewById(R.id.txtTermsAndConditions);

    // The span offsets below count characters of this resource string. Changing its wording moves
    // the clickable part, and a text shorter than the end offset makes setSpan throw.
    SpannableString termsStr = new SpannableString(getString(R.string.terms_agree_statement));
    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
          showTermsAndConditions();
      }
    };

    // hardcoded character range of the clickable terms text
    termsStr.setSpan(clickableSpan, 23, 43, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    txtTermsAndConditions.setText(termsStr);
    // Without LinkMovementMethod a ClickableSpan draws but never receives taps.
    txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

    ethnicityAdapter = ArrayAdapter.createFromResource(this.getActivity().getApplicationContext(), R.array.list_ethnicity, R.layout.row_spinner_item);
    countryAdapter = ArrayAdapter.createFromResource(this.getActivity().getApplicationContext(), R.array.list_countries, R.layout.row_spinner_item);
    regionAdapter = ArrayAdapter.createFromResource(this.getActivity().getApplicationContext(), R.array.list_us_states, R.layout.row_spinner_item);
    spnEthnicity.setAdapter(ethnicityAdapter);
    spnCountry.setAdapter(countryAdapter);
    spnRegion.setAdapter(regionAdapter);

    // The region spinner is shown only while the exact entry "United States" is selected, and
    // register adds a region only in that case. Selections made by setUser also pass through here.
    spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String country = countryAdapter.getItem(position).toString();
        spnRegion.setVisibility(country.equals("United States") ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    layoutUsername = getView().findViewById(R.id.layoutUsername);
    layoutPassword = getView().findViewById(R.id.layoutPassword);
    layoutEmail = getView().findViewById(R.id.layoutEmail);
    layoutName = getView().findViewById(R.id.layoutName);
    layoutBirthdate = getView().findViewById(R.id.layoutBirthdate);
    layoutEthnicity = getView().findViewById(R.id.layoutEthnicity);
    layoutGender = getView().findViewById(R.id.layoutGender);
    layoutCountryRegion = getView().findViewById(R.id.layoutCountryRegion);
    layoutTermsAndConditions = getView().findViewById(R.id.layoutTermsAndConditions);
  }

  public void showTermsAndConditions() {
    // The dialog is built on first use and reused afterwards. Agree checks the box and Disagree
    // clears it, while dismissing it another way leaves the box as it was.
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

    // The left slot gets the back icon and the other three slots receive null. A tap on that slot
    // arrives in onClick as actionBtnLeft1.
    getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
    getBaseActivity().setActionBarLeft2(null);
    getBaseActivity().setActionBarRight1(null);
    getBaseActivity().setActionBarRight2(null);

    getBaseActivity().setTitle(getString(R.string.title_sign_up));
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.actionBtnLeft1: //back
        getBaseActivity().onBackPressed();
        break;
      case R.id.btnSignUp:
        register();
        break;
      default:
        break;
    }
  }

  private void register() {
    // A new service is created on every tap, so a retry after a failure starts from empty body
    // parameters.
    final Service.RegisterService registerService = new Service.RegisterService(ChatApp.getApp());
    // ok is never reset to true and no group returns early, so every group is checked and shows
    // its own error. For example, with an empty username and an empty last name both get errors,
    // and focus ends on the last name because it called requestFocus last.
    boolean ok = true;
    final String username = txtUsername.getText().toString().trim();

    if (username.isEmpty()) {
      txtUsername.setError("Username cannot be empty");
      txtUsername.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutUsername);
      ok = false;
    }
    else if (!txtUsername.isCharactersCountValid()) {
      txtUsername.setError("Username must be 6-20 characters");
      txtUsername.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutUsername);
      ok = false;
    }

    if (ok) {
      // A field is added only when every earlier group also passed, but the request is sent only
      // if ok is still true at the end, so partial parameters are never sent.
      registerService.getBodyParams().put("username", username);
    }

    final String password = txtPassword.getText().toString().trim();
    final String verifyPassword = txtVerifyPassword.getText().toString().trim();

    if (password.isEmpty()) {
      txtPassword.setError("Password cannot be empty");
      txtPassword.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutPassword);
      ok = false;
    }
    else if (!txtPassword.isCharactersCountValid()) {
      txtPassword.setError("Password must be 6-20 characters");
      txtPassword.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutPassword);
      ok = false;
    }
    else if (!password.equals(verifyPassword)) {
      txtVerifyPassword.setError("Passwords must match");
      txtVerifyPassword.requestFocus();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutPassword);
      ok = false;
    }

    if (ok) {
      registerService.getBodyParams().put("password", password);
    }

    final String email = txtEmail.getText().toString().trim();
    final String verifyEmail = txtVerifyEmail.getText().toString().trim();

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
      registerService.getBodyParams().put("email", email);
    }

    final String firstName = txtFirstName.getText().toString().trim();
    final String lastName = txtLastName.getText().toString().trim();

    // These two checks are independent ifs, so both name fields can be flagged together.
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
      // The names are joined with one space, such as "Ana Lee". setUser splits at the first space,
      // so "Mary Ann" plus "Lee" comes back as "Mary" and "Ann Lee".
      registerService.getBodyParams().put("name", String.format("%s %s", firstName, lastName));
    }

    // The terms checkbox has no field error, so a toast and a shake carry the message instead.
    if (!chkTermsAndConditions.isChecked()) {
      Toast.makeText(getActivity().getApplicationContext(), "You must agree to the terms and conditions", Toast.LENGTH_SHORT).show();
      YoYo.with(Techniques.Shake).duration(1000).playOn(layoutTermsAndConditions);
      ok = false;
    }

    if (ok) {
      showProgressOverlay("Submitting");

      registerService.getBodyParams().put("birthday[year]", dateBirthdate.getYear());
      // DatePicker months run from 0, so adding 1 sends March as 3.
      registerService.getBodyParams().put("birthday[month]", dateBirthdate.getMonth() + 1);
      registerService.getBodyParams().put("birthday[day]", dateBirthdate.getDayOfMonth());
      registerService.getBodyParams().put("ethnicity", spnEthnicity.getSelectedItem());
      // Any state other than rdoMale checked, including no selection at all, sends "f".
      registerService.getBodyParams().put("gender", rdoGrpGender.getCheckedRadioButtonId() == R.id.rdoMale ? "m" : "f");

      // For the United States the value becomes, for example, "United States, Texas". Other
      // countries send only the country name.
      String region = (String) spnCountry.getSelectedItem();

      if (region.equals("United States")) {
        region += ", " + spnRegion.getSelectedItem();
      }

      registerService.getBodyParams().put("region", region);
      registerService.execute(new CustomFutureCallBack() {
        @Override
        public void onSuccess(String result) {
          Toast.makeText(getActivity().getApplicationContext(), "Sign Up Successful!", Toast.LENGTH_SHORT).show();
          // The token is read from the response's data.token path and kept on the application
          // object.
          String token = JsonPath.compile("$.data.token").read(result, String.class);
          ChatApp.getApp().setToken(token);

          // The caller gets the raw username and password back through the result intent.
          final Intent resultIntent = new Intent();
          resultIntent.putExtra("username", username);
          resultIntent.putExtra("password", password);

          // Store credentials and sign-up info
          SettingsPreferences settingsPreferences = new SettingsPreferences(getActivity().getApplicationContext());
          settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_USERNAME, username);
          settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_PASSWORD, password);
          // Sign-up time is stored as epoch milliseconds in text form.
          settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_SIGN_UP_TIME, String.valueOf(System.currentTimeMillis()));
          settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_FIRST_SIGNUP, "true");
          settingsPreferences.save();

          // When the brute location setting is not true, the stored true coordinates are sent.
          // Both preferences must hold numeric text, because Double.parseDouble throws on null or
          // non-numeric input.
          if (!Boolean.parseBoolean(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION))) {
            final Double currentTrueLatitude = Double.parseDouble(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_TRUE_LATITUDE));
            final Double currentTrueLongitude = Double.parseDouble(settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_TRUE_LONGITUDE));
            Service.SetPropertyService setLatitudeService = new Service.SetPropertyService(getBaseActivity(), "latitude", Double.toString(currentTrueLatitude));

            // Latitude and longitude are sent one after the other, with the longitude request
            // started only after the latitude request succeeds.
            setLatitudeService.execute(new CustomFutureCallBack() {
              @Override
              public void onSuccess(String result) {
                final Service.SetPropertyService setLongitudeService = new Service.SetPropertyService(getBaseActivity(), "longitude", Double.toString(currentTrueLongitude));

                setLongitudeService.execute(new CustomFutureCallBack() {
                  @Override
                  public void onSuccess(String result) {
                    // The local last-known position is updated only after both coordinates were
                    // accepted.
                    LocationUtils.setLastKnownLatLng(new LatLng(currentTrueLatitude, currentTrueLongitude));
                  }

                  @Override
                  public void onFail(String msg) {
                    Toast.makeText(ChatApp.getApp().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                  }

                  @Override
                  public void onPostExecute() {
                    // The longitude request hides the overlay and finishes from onPostExecute
                    // rather than from onSuccess or onFail.
                    hideProgressOverlay();

                    getBaseActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getBaseActivity().finish(true);
                  }
                });
              }

              @Override
              public void onFail(String msg) {
                // A latitude failure skips the longitude request but still closes with RESULT_OK,
                // because the account already exists.
                Toast.makeText(ChatApp.getApp().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                hideProgressOverlay();

                getBaseActivity().setResult(Activity.RESULT_OK, resultIntent);
                getBaseActivity().finish(true);
              }

              @Override
              public void onPostExecute() {

              }
            });
          } else {
            // With brute location enabled no coordinates are sent and the screen closes at once.
            hideProgressOverlay();
            getBaseActivity().setResult(Activity.RESULT_OK, resultIntent);
            getBaseActivity().finish(true);
          }
        }

        @Override
        public void onFail(String msg) {
          // On failure the overlay is removed and the form stays open with its input, so the user
          // can submit again.
          Toast.makeText(ChatApp.getApp(), "Error: " + msg, Toast.LENGTH_SHORT).show();
          hideProgressOverlay();
        }

        @Override
        public void onPostExecute() {

        }
      });
    }
  }

  /**
   * Only non-empty User values overwrite a field, so blank values keep what is already on screen.
   * The views and adapters must already be bound by onViewCreated.
   */
  public void setUser(User user) {
    if (user.getUsername() != null && !user.getUsername().isEmpty()) {
      txtUsername.setText(user.getUsername());
    }

    if (user.getPassword() != null && !user.getPassword().isEmpty()) {
      txtPassword.setText(user.getPassword());
      txtVerifyPassword.setText(user.getPassword());
    }

    if (user.getEmail() != null && !user.getEmail().isEmpty()) {
      txtEmail.setText(user.getEmail());
      txtVerifyEmail.setText(user.getEmail());
    }

    if (user.getName() != null && !user.getName().isEmpty()) {
      // The limit of 2 keeps everything after the first space in the last name.
      String[] nameArr = user.getName().split(" ", 2);

      if (nameArr.length > 0) {
        txtFirstName.setText(nameArr[0]);
      }

      if (nameArr.length > 1) {
        txtLastName.setText(nameArr[1]);
      }
    }

    if (user.getBirthday() != null) {
      Calendar c = Utils.toCalendar(user.getBirthday());
      // Calendar.MONTH and DatePicker both count months from 0, so no adjustment is needed here.
      dateBirthdate.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    if (user.getEthnicity() != null && !user.getEthnicity().isEmpty()) {
      for (int i = 0; i < ethnicityAdapter.getCount(); i++) {
        if (ethnicityAdapter.getItem(i).toString().equals(user.getEthnicity())) {
          spnEthnicity.setSelection(i);
          break;
        }
      }
    }

    if (user.getGender() != null && !user.getGender().isEmpty()) {
      // "m" selects male and any other non-empty value selects female, the reverse of the mapping
      // in register.
      rdoGrpGender.check(user.getGender().equals("m") ? R.id.rdoMale : R.id.rdoFemale);
    }

    if (user.getRegion() != null && !user.getRegion().isEmpty()) {
      // For "United States, Texas" this yields "United States" and "Texas".
      String[] regArr = user.getRegion().split(",");
      String country = regArr[0].trim();
      // For any other country the whole stored string is matched, so a country name containing a
      // comma, such as "Korea, Republic of", still finds its entry.
      country = country.equals("United States") ? country : user.getRegion();

      for (int i = 0; i < countryAdapter.getCount(); i++) { //country
        if (countryAdapter.getItem(i).toString().equals(country)) {
          spnCountry.setSelection(i);
          break;
        }
      }

      // The region is looked up only for the United States and only when a part follows the comma.
      if (regArr.length > 1 && country.equals("United States")) {
        String region = regArr[1].trim();

        for (int i = 0; i < regionAdapter.getCount(); i++) { //region
          if (regionAdapter.getItem(i).toString().equals(region)) {
            spnRegion.setSelection(i);
            break;
          }
        }
      }
    }

    // The terms box is checked for any prefilled User, so the form can be submitted without
    // opening the dialog.
    chkTermsAndConditions.setChecked(true);
  }
}
