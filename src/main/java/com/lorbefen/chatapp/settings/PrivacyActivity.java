/*
 * Shows the privacy text from activity_privacy, titled "Privacy", with a back icon in the first
 * left slot and the other three slots cleared. Tapping the icon acts like the system back key.
 */
package com.lorbefen.chatapp.settings;

import android.os.Bundle;
import android.view.View;

import com.lorbefen.chatapp.base.BaseActivity;
import com.guiang.chatapp.indonesia.R;

/**
 * Shows the privacy text (R.string.screens_text_privacy).
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setTitle("Privacy");
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarLeft2(null);
        setActionBarRight1(null);
        setActionBarRight2(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the first left slot closes the screen; other clicks are left to the base class.
        if (v.getId() == R.id.actionBtnLeft1) {
            onBackPressed();
        }
    }
}
