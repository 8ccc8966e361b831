/*
 * Sets up the settings screen from activity_settings; unlike AboutActivity it sets no title,
 * action bar or click handling here.
 */
package com.lorbefen.chatapp.settings;

import android.os.Bundle;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
