/*
 * Application subclass that holds process-wide state: a static reference to itself, a lazily
 * loaded login token and current user, and the state of an optional sponsored session. onCreate
 * registers the instance, sets Ion logging, calls GCMUtils.initGCM and then reads settings. When
 * sponsoring is enabled, it builds the AutoSponsoringManager and calls freewayInitialize, whose
 * asynchronous callback starts the session and the manager's timer. The remaining helpers choose
 * per-build resources by matching the package name against a fixed list of variants, with a
 * default fallback, and check whether tracked activities or a given service are active.
 */
package com.lorbefen.chatapp;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.club.ClubDiscussionCommentsActivity;
import com.lorbefen.chatapp.club.ClubProfileActivity;
import com.lorbefen.chatapp.freeway.AutoSponsoringManager;
import com.lorbefen.chatapp.freeway.StatusNotificationManager;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.home.SplashScreenActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.utils.GCMUtils;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.ion.Ion;
import com.syntonic.freewaysdk.android.Delegate;
import com.syntonic.freewaysdk.android.ErrorCode;
import com.syntonic.freewaysdk.android.Session;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;

public class ChatApp extends MultiDexApplication {

    /**
     * Set by onCreate through setApp and null until then, so any caller of getApp that runs before
     * the Application is created gets null.
     */
    private static ChatApp chatApp;

    /**
     * Read once at class load from the JVM system property "chatapp.server"; the literal default
     * is used when that property is unset.
     */
    public final static String SERVER_DOMAIN = System.getProperty("chatapp.server", "https://appserver.example");

    /**
     * Cache behind getToken. It is filled from preferences on first read and replaced by setToken,
     * which does not write back to preferences.
     */
    private String token;
    /**
     * Cache behind getCurrentUser, filled from the stored JSON on first read or by setUser.
     */
    private User user;

    private static String FREEWAY_DEVELOPER_KEY = "YOUR_FREEWAY_DEVELOPER_KEY";

    /**
     * True only when the stored setting parses as "true", ignoring case. Boolean.parseBoolean
     * yields false for a missing or any other value.
     */
    public boolean freewayUse;
    /**
     * Initialization state. It is 0 while pending after onCreate starts it, 1 once the delegate
     * reports success, and -1 on a failure reported either by the returned code or by the
     * delegate. It stays at the int default 0 when sponsoring is off.
     */
    public int freewayInitialized;

    /**
     * Created only in onCreate's sponsoring branch. The success path of freewayInitialize calls
     * startTimer on it, so that method depends on this branch having run first.
     */
    private AutoSponsoringManager mAutoSponsoringManager;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Registered before the other steps so that code reached from them can already use getApp.
        setApp(this);

        Ion.getDefault(getApplicationContext()).configure().setLogging("ChatApp.Ion", Log.DEBUG);

        GCMUtils.initGCM(getApplicationContext());

        SettingsPreferences preferences = new SettingsPreferences(this);

        freewayUse = Boolean.parseBoolean(preferences
                .getPreference(SettingsPreferences.SETTINGS_KEY_FREEWAY_USE));
        if (freewayUse) {
            // Reset to pending before initialization starts, so readers see 0 until the delegate
            // or the returned error code sets 1 or -1.
            freewayInitialized = 0;
            // The stored interval must be a decimal integer string. Integer.parseInt throws
            // NumberFormatException otherwise, including for null, which would abort onCreate.
            int timeInterval = Integer.parseInt(preferences
                    .getPreference(SettingsPreferences.SETTINGS_KEY_FREEWAY_INTERVAL));
            mAutoSponsoringManager = AutoSponsoringManager.getInstance(
                    this,
                    false,
                    timeInterval);
            freewayInitialize();
        }
    }

    public void freewayInitialize() {
        // The outcome arrives two ways: as the ErrorCode returned here, and later through the
        // delegate's afterInitialization.
        ErrorCode err = Session.initialize(
                FREEWAY_DEVELOPER_KEY,
                null,
                new Delegate() {

                    @Override
                    public void beforeInitialization(Future future) {
                    }

                    @Override
                    public void afterInitialization(ErrorCode errorCode) {
                        // On success the steps run in this order: register the status callback,
                        // set the config parameter, start the sponsored session, start the
                        // manager's timer, and only then publish 1. A reader that sees 1 therefore
                        // knows every step before it has run.
                        if (errorCode == ErrorCode.NONE) {

                            StatusNotificationManager
                                    .getInstance()
                                    .registerStatusCallback();

                            // Builds a one-entry list holding ForceEligible with the value "true"
                            // from String.valueOf(true), and applies it before the session starts.
                            ArrayList<BasicNameValuePair> mNameValueList = new ArrayList<BasicNameValuePair>();
                            BasicNameValuePair mBasicNameValuePair = new BasicNameValuePair(
                                    "ForceEligible", String.valueOf(true));
                            mNameValueList.add(mBasicNameValuePair);
                            Session.setConfigParam(mNameValueList);

                            Session.startSponsoredSession();
                            mAutoSponsoringManager.startTimer();
                            freewayInitialized = 1;
                        } else {
                            freewayInitialized = -1;
                        }
                    }
                },
                getApplicationContext());

        // A non-NONE return marks failure at once. A null return leaves freewayInitialized
        // unchanged.
        if (err != ErrorCode.NONE) {
            if (err != null) {
                freewayInitialized = -1;
            }
        }
    }

    /**
     * Records an app open by resetting the notification days interval to "0" and storing the
     * current epoch milliseconds as a string. The single save call then writes both values.
     */
    public void storeAppOpenTime() {
        SettingsPreferences preferences = new SettingsPreferences(this);
        preferences.setPreference(
                SettingsPreferences.SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL,
                "0");
        preferences.setPreference(
                SettingsPreferences.SETTINGS_KEY_LAST_APP_OPEN_TIME,
                String.valueOf(System.currentTimeMillis()));
        preferences.save();
    }

    /**
     * Returns null until onCreate has called setApp.
     */
    public static ChatApp getApp() {
        return chatApp;
    }

    public static void setApp(ChatApp chatApp) {
        ChatApp.chatApp = chatApp;
    }

    /**
     * Checks each tracked activity's static reference or foreground accessor. The result is true
     * as soon as one is non-null, and false only when all seven are null; activities not listed
     * here are never counted.
     */
    public static boolean isRunning() {
        if (SplashScreenActivity.splashScreenActivity != null || LoginActivity.loginActivity != null
                || HomeActivity.getHomeActivity() != null
                || ChatDetailsActivity.getForegroundChat() != null
                || UserMomentsActivity.getForegroundUserMoments() != null
                || ClubProfileActivity.getForegroundClubProfile() != null
                || ClubDiscussionCommentsActivity.getForegroundClubDiscussionComments() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads lazily whenever the cache is null, so a missing token is re-read from preferences on
     * every call until one is found or setToken supplies one.
     */
    public String getToken() {
        if (token == null) {
            SettingsPreferences preferences = new SettingsPreferences(getApplicationContext());
            token = preferences.getPreference(SettingsPreferences.SETTINGS_KEY_TOKEN);
        }
        return token;
    }

    /**
     * Changes only the in-memory value. Passing null makes the next getToken reload from
     * preferences.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Follows the same lazy pattern as getToken, but parses the stored JSON into a User with Gson.
     * When no user is stored the result is null and the read is retried on the next call.
     */
    public User getCurrentUser() {
        if (user == null) {
            SettingsPreferences preferences = new SettingsPreferences(getApplicationContext());
            String strUser = preferences.getPreference(SettingsPreferences.SETTINGS_KEY_USER);
            if (strUser != null)
                user = new Gson().fromJson(strUser, User.class);
        }
        return user;
    }

    /**
     * Memory only; setting null makes the next getCurrentUser reload from preferences.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Picks the launcher icon by exact match of the full package name against fourteen variant
     * names. For example, the variant whose package ends in ".japan" yields ic_launcher_japan, and
     * any unlisted package keeps ic_launcher.
     */
    public int getAppLauncherIconResID() {
        int launcher_icon_res_id = R.drawable.ic_launcher;
        String appPackage = getApplicationContext().getPackageName();
        if (appPackage.equals("com.guiang.chatapp.asia")) {
            launcher_icon_res_id = R.drawable.ic_launcher_asia;
        } else if (appPackage.equals("com.guiang.chatapp.australia")) {
            launcher_icon_res_id = R.drawable.ic_launcher_australia;
        } else if (appPackage.equals("com.guiang.chatapp.china")) {
            launcher_icon_res_id = R.drawable.ic_launcher_china;
        } else if (appPackage.equals("com.guiang.chatapp.filipino")) {
            launcher_icon_res_id = R.drawable.ic_launcher_filipino;
        } else if (appPackage.equals("com.guiang.chatapp.india")) {
            launcher_icon_res_id = R.drawable.ic_launcher_india;
        } else if (appPackage.equals("com.guiang.chatapp.indonesia")) {
            launcher_icon_res_id = R.drawable.ic_launcher_indonesia;
        } else if (appPackage.equals("com.guiang.chatapp.japan")) {
            launcher_icon_res_id = R.drawable.ic_launcher_japan;
        } else if (appPackage.equals("com.guiang.chatapp.korea")) {
            launcher_icon_res_id = R.drawable.ic_launcher_korea;
        } else if (appPackage.equals("com.guiang.chatapp.malaysia")) {
            launcher_icon_res_id = R.drawable.ic_launcher_malaysia;
        } else if (appPackage.equals("com.guiang.chatapp.sg")) {
            launcher_icon_res_id = R.drawable.ic_launcher_sg;
        } else if (appPackage.equals("com.guiang.chatapp.thai")) {
            launcher_icon_res_id = R.drawable.ic_launcher_thai;
        } else if (appPackage.equals("com.guiang.chatapp.uk")) {
            launcher_icon_res_id = R.drawable.ic_launcher_uk;
        } else if (appPackage.equals("com.guiang.chatapp.vietnam")) {
            launcher_icon_res_id = R.drawable.ic_launcher_vietnam;
        } else if (appPackage.equals("com.guiang.chatapp.world")) {
            launcher_icon_res_id = R.drawable.ic_launcher_world;
        }
        return launcher_icon_res_id;
    }

    /**
     * Uses the same fourteen-way match as getAppLauncherIconResID, returning the matching
     * ic_notification_ drawable or ic_notification when nothing matches. Adding a variant means
     * updating every one of these lists in step.
     */
    public int getAppnotificationIconResID() {
        int notification_icon_res_id = R.drawable.ic_notification;
        String appPackage = getApplicationContext().getPackageName();
        if (appPackage.equals("com.guiang.chatapp.asia")) {
            notification_icon_res_id = R.drawable.ic_notification_asia;
        } else if (appPackage.equals("com.guiang.chatapp.australia")) {
            notification_icon_res_id = R.drawable.ic_notification_australia;
        } else if (appPackage.equals("com.guiang.chatapp.china")) {
            notification_icon_res_id = R.drawable.ic_notification_china;
        } else if (appPackage.equals("com.guiang.chatapp.filipino")) {
            notification_icon_res_id = R.drawable.ic_notification_filipino;
        } else if (appPackage.equals("com.guiang.chatapp.india")) {
            notification_icon_res_id = R.drawable.ic_notification_india;
        } else if (appPackage.equals("com.guiang.chatapp.indonesia")) {
            notification_icon_res_id = R.drawable.ic_notification_indonesia;
        } else if (appPackage.equals("com.guiang.chatapp.japan")) {
            notification_icon_res_id = R.drawable.ic_notification_japan;
        } else if (appPackage.equals("com.guiang.chatapp.korea")) {
            notification_icon_res_id = R.drawable.ic_notification_korea;
        } else if (appPackage.equals("com.guiang.chatapp.malaysia")) {
            notification_icon_res_id = R.drawable.ic_notification_malaysia;
        } else if (appPackage.equals("com.guiang.chatapp.sg")) {
            notification_icon_res_id = R.drawable.ic_notification_sg;
        } else if (appPackage.equals("com.guiang.chatapp.thai")) {
            notification_icon_res_id = R.drawable.ic_notification_thai;
        } else if (appPackage.equals("com.guiang.chatapp.uk")) {
            notification_icon_res_id = R.drawable.ic_notification_uk;
        } else if (appPackage.equals("com.guiang.chatapp.vietnam")) {
            notification_icon_res_id = R.drawable.ic_notification_vietnam;
        } else if (appPackage.equals("com.guiang.chatapp.world")) {
            notification_icon_res_id = R.drawable.ic_notification_world;
        }
        return notification_icon_res_id;
    }

    /**
     * Uses the same package match for the splash drawable, falling back to splash for unlisted
     * packages.
     */
    public int getAppSplashResID() {
        int splash_res_id = R.drawable.splash;
        String appPackage = getApplicationContext().getPackageName();
        if (appPackage.equals("com.guiang.chatapp.asia")) {
            splash_res_id = R.drawable.splash_asia;
        } else if (appPackage.equals("com.guiang.chatapp.australia")) {
            splash_res_id = R.drawable.splash_australia;
        } else if (appPackage.equals("com.guiang.chatapp.china")) {
            splash_res_id = R.drawable.splash_china;
        } else if (appPackage.equals("com.guiang.chatapp.filipino")) {
            splash_res_id = R.drawable.splash_filipino;
        } else if (appPackage.equals("com.guiang.chatapp.india")) {
            splash_res_id = R.drawable.splash_india;
        } else if (appPackage.equals("com.guiang.chatapp.indonesia")) {
            splash_res_id = R.drawable.splash_indonesia;
        } else if (appPackage.equals("com.guiang.chatapp.japan")) {
            splash_res_id = R.drawable.splash_japan;
        } else if (appPackage.equals("com.guiang.chatapp.korea")) {
            splash_res_id = R.drawable.splash_korea;
        } else if (appPackage.equals("com.guiang.chatapp.malaysia")) {
            splash_res_id = R.drawable.splash_malaysia;
        } else if (appPackage.equals("com.guiang.chatapp.sg")) {
            splash_res_id = R.drawable.splash_sg;
        } else if (appPackage.equals("com.guiang.chatapp.thai")) {
            splash_res_id = R.drawable.splash_thai;
        } else if (appPackage.equals("com.guiang.chatapp.uk")) {
            splash_res_id = R.drawable.splash_uk;
        } else if (appPackage.equals("com.guiang.chatapp.vietnam")) {
            splash_res_id = R.drawable.splash_vietnam;
        } else if (appPackage.equals("com.guiang.chatapp.world")) {
            splash_res_id = R.drawable.splash_world;
        }
        return splash_res_id;
    }

    /**
     * Reads each country index from integer resources rather than a literal. The asia variant
     * shares china_country_index, and the world variant maps to us_country_index, the same value
     * unlisted packages get.
     */
    public int getAppDefaultCountryIndex() {
        int country_index = getResources().getInteger(R.integer.us_country_index);
        String appPackage = getApplicationContext().getPackageName();
        if (appPackage.equals("com.guiang.chatapp.asia")) {
            country_index = getResources().getInteger(R.integer.china_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.australia")) {
            country_index = getResources().getInteger(R.integer.australia_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.china")) {
            country_index = getResources().getInteger(R.integer.china_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.filipino")) {
            country_index = getResources().getInteger(R.integer.philippines_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.india")) {
            country_index = getResources().getInteger(R.integer.india_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.indonesia")) {
            country_index = getResources().getInteger(R.integer.indonesia_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.japan")) {
            country_index = getResources().getInteger(R.integer.japan_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.korea")) {
            country_index = getResources().getInteger(R.integer.korea_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.malaysia")) {
            country_index = getResources().getInteger(R.integer.malaysia_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.sg")) {
            country_index = getResources().getInteger(R.integer.sg_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.thai")) {
            country_index = getResources().getInteger(R.integer.thai_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.uk")) {
            country_index = getResources().getInteger(R.integer.uk_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.vietnam")) {
            country_index = getResources().getInteger(R.integer.vietnam_country_index);
        } else if (appPackage.equals("com.guiang.chatapp.world")) {
            country_index = getResources().getInteger(R.integer.us_country_index);
        }
        return country_index;
    }

    /**
     * Scans running services linearly and compares fully qualified class names. className must be
     * non-null because equals is called on it, and the boxed result is never null.
     */
    public Boolean isServiceRunning(String className) {

        Boolean bServiceRunning = false;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many entries as the system will return, so the limit
        // itself never cuts a running service from the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                bServiceRunning = true;
                break;
            }
        }
        return bServiceRunning;
    }

}
