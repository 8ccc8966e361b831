/*
 * Wizard step for the region. A country spinner, and a US state spinner shown only for "United
 * States", are filled from array resources. The selection starts at the app's default country and
 * is then overridden by any saved region. Prev and next store the region, pass the User on to the
 * gender step or the terms step, and finish this step. The stored form is "Country" or "United
 * States, State", and onCreate parses that same form back.
 */
package com.lorbefen.chatapp.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.model.User;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

/**
 * Wizard step for the region: "Country", or "United States, State" with the state spinner.
 */
public class SignUpCountryRegionActivity extends BaseActivity {
    private User user;

    private Spinner spnCountry, spnRegion;
    private ArrayAdapter<CharSequence> countryAdapter, regionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_country_region);
        setTitle("Sign Up - Country/Region");

        String userJsonStr = getIntent().getStringExtra("user");
        user = new Gson().fromJson(userJsonStr, User.class);

        spnCountry = (Spinner) findViewById(R.id.spnCountry);
        spnRegion = (Spinner) findViewById(R.id.spnRegion);

        countryAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.list_countries, R.layout.row_spinner_item);
        regionAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.list_us_states, R.layout.row_spinner_item);
        spnCountry.setAdapter(countryAdapter);
        spnRegion.setAdapter(regionAdapter);

        // The state spinner is shown only while "United States" is selected, and it updates with
        // every country change.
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

        // The default country applies when there is no saved region, or when the saved value
        // matches no list entry.
        spnCountry.setSelection(ChatApp.getApp().getAppDefaultCountryIndex());

        if (user.getRegion() != null && !user.getRegion().isEmpty()) {
            // For "United States, Texas", regArr[0] is "United States" and regArr[1] is " Texas",
            // which trims to "Texas".
            String[] regArr = user.getRegion().split(",");
            String country = regArr[0].trim();
            // A region not starting with "United States" is matched whole, so a country name that
            // contains a comma still matches its list entry.
            country = country.equals("United States") ? country : user.getRegion();

            // When no entry matches, the default selection stays.
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                if (countryAdapter.getItem(i).toString().equals(country)) {
                    spnCountry.setSelection(i);
                    break;
                }
            }

            // A state is looked up only for the United States and only when a part follows the
            // comma.
            if (regArr.length > 1 && country.equals("United States")) {
                String region = regArr[1].trim();
                for (int i = 0; i < regionAdapter.getCount(); i++) {
                    if (regionAdapter.getItem(i).toString().equals(region)) {
                        spnRegion.setSelection(i);
                        break;
                    }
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

    private void setRegion() {
        String region = spnCountry.getSelectedItem().toString();
        if (region.equals("United States")) {
            // Builds "United States, Texas", the form onCreate splits on the comma.
            region += ", " + spnRegion.getSelectedItem();
        }
        user.setRegion(region);
    }

    private void prev() {
        setRegion();

        // Going back leads to the gender step.
        Intent i = new Intent(this, SignUpGenderActivity.class);
        i.putExtra("user", new Gson().toJson(user));
        startActivity(i, false);
        finish();
    }

    private void next() {
        setRegion();

        // Going forward leads to the terms and conditions step.
        Intent i = new Intent(this, SignUpTermsAndConditionsActivity.class);
        i.putExtra("user", new Gson().toJson(user));
        startActivity(i, true);
        finish();
    }
}
