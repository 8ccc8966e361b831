/*
 * Records the app open time, starts NotificationService if it is not already running, then picks
 * where to go. If SettingsPreferences holds a saved token, it restores the token and the
 * Gson-parsed user onto the ChatApp singleton and goes straight to HomeActivity. Otherwise, or if
 * restoring throws, useSplash shows the splash image and posts a delayed jump to LoginActivity.
 * The delayed jump is cancelled on back press or destroy.
 */
package com.lorbefen.chatapp.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.utils.NotificationService;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this activity is
     * alive.
     */
    public static SplashScreenActivity splashScreenActivity = null;

    /**
     * Created only in useSplash, so it stays null on the direct-to-home path; onDestroy checks for
     * that.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        splashScreenActivity = this;

        ChatApp.getApp().storeAppOpenTime();

        if (!ChatApp.getApp().isServiceRunning(NotificationService.class.getName())) {
            // Start NotificationService
            Intent i = new Intent(this, NotificationService.class);
            ChatApp.getApp().startService(i);
        }

        SettingsPreferences settingsPreferences = new SettingsPreferences(getApplicationContext());

        String token = settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN);
        String userStr = settingsPreferences.getPreference(SettingsPreferences.SETTINGS_KEY_USER);

        // Only the token decides the branch; any exception while restoring the session or starting
        // HomeActivity falls back to the splash-and-login path.
        if (token != null) {
            try {
                ChatApp.getApp().setToken(token);
                ChatApp.getApp().setUser(new Gson().fromJson(userStr, User.class));
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                finish();
            } catch (Exception e) {
                useSplash();
            }
        } else {
            useSplash();
        }
    }

    @Override
    public void onDestroy() {
        splashScreenActivity = null;
        // Removing the pending runnable stops LoginActivity from being launched after this
        // activity is gone.
        if (delayHandler != null) delayHandler.removeCallbacks(delayRunnable);
        super.onDestroy();
    }

    private void useSplash() {
        ImageView imgView = (ImageView) findViewById(R.id.imgSplash);
        int splashResId = ChatApp.getApp().getAppSplashResID();
        imgView.setImageDrawable(getResources().getDrawable(splashResId));

        delayHandler = new Handler();
        delayRunnable = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i, true);
                finish();
            }
        };

        // 3000 ms, so the splash stays for 3 seconds before the login screen opens unless back or
        // destroy cancels it first.
        delayHandler.postDelayed(delayRunnable, 3000);
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending login launch so leaving with back during the splash does not reopen
        // login a moment later.
        delayHandler.removeCallbacks(delayRunnable);
        super.onBackPressed();
    }
}
