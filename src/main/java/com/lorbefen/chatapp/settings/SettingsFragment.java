/*
 * Shows the settings screen, binding three checkboxes to string-valued flags in
 * SettingsPreferences and managing a manual-location button. Each checkbox change writes "true" or
 * "false" under its own key and saves at once. onResume reads the stored values back into the
 * checkboxes and decides whether the disable-manual-location button is visible. Tapping the
 * set-manual-location entry starts BruteLocationActivity for a result, and a successful result
 * reveals the disable button. Confirming the disable dialog writes "false" to the brute-location
 * flag and hides the button again. Turning on the upgrade-version option also starts an update
 * check.
 */
package com.lorbefen.chatapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gc.materialdesign.views.CheckBox;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.ConfirmationMaterialDialogBuilder;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.ui.KeyValueButton;
import com.lorbefen.chatapp.ui.KeyValueCheckbox;
import com.guiang.chatapp.indonesia.R;
import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.notice.Notice;

public class SettingsFragment extends BaseFragment {

    /**
     * Request code passed when starting BruteLocationActivity and matched in onActivityResult; any
     * other request code or result is ignored there.
     */
    public final static int REQUEST_BRUTE_LOCATION = 600;

    /**
     * Looked up in onViewCreated and read again in loadPreferences from onResume, so they are set
     * before any listener or reload uses them.
     */
    private KeyValueCheckbox kvAlerts, kvSound, kvUpgradeVersion;
    private KeyValueButton kvDisableManualLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        kvAlerts = (KeyValueCheckbox) getView().findViewById(R.id.kvAlerts);
        kvSound = (KeyValueCheckbox) getView().findViewById(R.id.kvSound);
        kvUpgradeVersion = (KeyValueCheckbox) getView().findViewById(R.id.kvUpgradeVersion);
        kvDisableManualLocation = (KeyValueButton) getView().findViewById(R.id.kvDisableManualLocation);

        // Each listener builds a fresh SettingsPreferences and saves right after setting its key,
        // so every toggle persists on its own without a separate save step.
        kvAlerts.setOnCheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean isChecked) {
                SettingsPreferences preferences = new SettingsPreferences(getActivity().getApplicationContext());
                // Stored as text: a checked box stores "true", which loadPreferences turns back
                // into a boolean with Boolean.parseBoolean.
                preferences.setPreference(SettingsPreferences.SETTINGS_KEY_ALERT, Boolean.toString(isChecked));
                preferences.save();
            }
        });

        kvSound.setOnCheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean isChecked) {
                SettingsPreferences preferences = new SettingsPreferences(getActivity().getApplicationContext());
                preferences.setPreference(SettingsPreferences.SETTINGS_KEY_ALERT_SOUND, Boolean.toString(isChecked));
                preferences.save();
            }
        });

        kvUpgradeVersion.setOnCheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean isChecked) {
                SettingsPreferences preferences = new SettingsPreferences(getActivity().getApplicationContext());
                preferences.setPreference(SettingsPreferences.SETTINGS_KEY_UPGRADE_VERSION, Boolean.toString(isChecked));
                preferences.save();

                // The update check runs only when the option is switched on; switching it off just
                // saves "false". One successful check is enough, and any notice is shown as a
                // notification with the app's notification icon.
                if (isChecked) {
                    UpdateChecker checker = new UpdateChecker(getBaseActivity());
                    checker.setSuccessfulChecksRequired(1);
                    checker.setNotice(Notice.NOTIFICATION);
                    checker.setNoticeIcon(ChatApp.getApp().getAppnotificationIconResID());
                    checker.start();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is set up again on every resume: only the left back button is shown, and
        // onClick maps it to onBackPressed.
        getBaseActivity().setActionBarLeft1(getString(R.string.icon_back));
        getBaseActivity().setActionBarLeft2(null);
        getBaseActivity().setActionBarRight1(null);
        getBaseActivity().setActionBarRight2(null);
        getBaseActivity().setTitle(getString(R.string.title_settings));

        // Reloading on each resume, not once in onViewCreated, picks up changes made while another
        // screen such as BruteLocationActivity was in front.
        loadPreferences();
    }

    private void loadPreferences() {
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so an unset key shows its checkbox unchecked and hides the disable button.
        final SettingsPreferences preferences = new SettingsPreferences(getActivity().getApplicationContext());
        kvAlerts.setChecked(Boolean.parseBoolean(preferences.getPreference(SettingsPreferences.SETTINGS_KEY_ALERT)));
        kvSound.setChecked(Boolean.parseBoolean(preferences.getPreference(SettingsPreferences.SETTINGS_KEY_ALERT_SOUND)));
        kvUpgradeVersion.setChecked(Boolean.parseBoolean(preferences.getPreference(SettingsPreferences.SETTINGS_KEY_UPGRADE_VERSION)));

        // show/hide the disable manual location button
        if (Boolean.parseBoolean(preferences.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION)))
            kvDisableManualLocation.setVisibility(View.VISIBLE);
        else
            kvDisableManualLocation.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; ids not listed fall to the default case and do
        // nothing.
        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                getBaseActivity().onBackPressed();
                break;

            case R.id.kvSetManualLocation:
                Intent i = new Intent(getActivity().getApplicationContext(), BruteLocationActivity.class);
                // Started through the base activity with REQUEST_BRUTE_LOCATION so the outcome can
                // be matched in onActivityResult.
                getBaseActivity().startActivityForResult(i, REQUEST_BRUTE_LOCATION, true);
                break;

            case R.id.kvDisableManualLocation:
                disableManualLocation();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for this request shows the disable button; a cancelled or other result
        // leaves the visibility that loadPreferences set.
        if (requestCode == REQUEST_BRUTE_LOCATION &&
                resultCode == Activity.RESULT_OK) {
            kvDisableManualLocation.setVisibility(View.VISIBLE);
        }
    }

    public void disableManualLocation() {
        // The flag is cleared and the button hidden only in onPositive, so declining or dismissing
        // the dialog leaves both unchanged.
        com.afollestad.materialdialogs.MaterialDialog.ButtonCallback callback = new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                final SettingsPreferences preferences = new SettingsPreferences(getActivity().getApplicationContext());
                preferences.setPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION, "false");
                preferences.save();
                kvDisableManualLocation.setVisibility(View.GONE);
            }
        };

        // The title puts the warning icon string in front of the text through String.format.
        new ConfirmationMaterialDialogBuilder(getBaseActivity())
                .title(String.format("%s Disable Manual Location", getBaseActivity().getString(R.string.icon_warning)))
                .content("Are you sure you want to disable manual location?")
                .callback(callback)
                .build()
                .show();
    }
}
