/*
 * Holds app-wide settings and session state in the SharedPreferences file settings, read and
 * written through the Preferences base class. Keys cover login, sign-up state, the brute location
 * switch and coordinates, the true coordinates, reminders, the freeway values, alerts and the last
 * received message, like and comment. Token, user, username, password, the brute coordinates,
 * freeway_use and the three last-username keys have no default and read as null until set.
 * removeAll clears the file directly, without going through an instance.
 */
package com.lorbefen.chatapp.preferences;

import android.content.Context;

public class SettingsPreferences extends Preferences {
    /**
     * Shared by the constructor and removeAll, so both act on the same file.
     */
    private static final String NAME = "settings";

    public static final String SETTINGS_KEY_TOKEN = "token";
    public static final String SETTINGS_KEY_USER = "user";
    public static final String SETTINGS_KEY_USERNAME = "username";
    public static final String SETTINGS_KEY_PASSWORD = "password";
    public static final String SETTINGS_KEY_SIGN_UP_TIME = "sign_up_time";
    public static final String SETTINGS_KEY_FIRST_SIGNUP = "first_signup";
    public static final String SETTINGS_KEY_ENABLE_BRUTE_LOCATION = "enable_brute_location";
    public static final String SETTINGS_KEY_BRUTE_LATITUDE = "brute_latitude";
    public static final String SETTINGS_KEY_BRUTE_LONGITUDE = "brute_longitude";
    public static final String SETTINGS_KEY_TRUE_LATITUDE = "true_latitude";
    public static final String SETTINGS_KEY_TRUE_LONGITUDE = "true_longitude";
    public static final String SETTINGS_KEY_MOMENTS_COUNT_REMINDER = "moments_count_reminder";
    public static final String SETTINGS_KEY_PROFILE_PIC_REMINDER = "profile_pic_reminder";
    public static final String SETTINGS_KEY_FREEWAY_USE = "freeway_use";
    public static final String SETTINGS_KEY_FREEWAY_INTERVAL = "freeway_interval";
    public static final String SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL = "notification_days_interval";
    public static final String SETTINGS_KEY_LAST_APP_OPEN_TIME = "last_app_open_time";
    public static final String SETTINGS_KEY_ALERT = "alert";
    public static final String SETTINGS_KEY_ALERT_SOUND = "alert_sound";
    public static final String SETTINGS_KEY_UPGRADE_VERSION = "upgrade_version";
    public static final String SETTINGS_KEY_LAST_MESSAGE_RECEIVE_TIME = "last_message_receive_time";
    public static final String SETTINGS_KEY_LAST_MESSAGE_CHATID = "last_message_chatid";
    public static final String SETTINGS_KEY_LAST_MESSAGE_USERNAME = "last_message_username";
    public static final String SETTINGS_KEY_LAST_MOMENT_LIKE_RECEIVE_TIME = "last_moment_like_receive_time";
    public static final String SETTINGS_KEY_LAST_MOMENT_LIKE_MOMENTID = "last_moment_like_momentid";
    public static final String SETTINGS_KEY_LAST_MOMENT_LIKE_USERNAME = "last_moment_like_username";
    public static final String SETTINGS_KEY_LAST_MOMENT_COMMENT_RECEIVE_TIME = "last_moment_comment_receive_time";
    public static final String SETTINGS_KEY_LAST_MOMENT_COMMENT_MOMENTID = "last_moment_comment_momentid";
    public static final String SETTINGS_KEY_LAST_MOMENT_COMMENT_USERNAME = "last_moment_comment_username";

    public SettingsPreferences(Context context) {
        super(context, NAME);
        // sign-up time unknown (logged in on this device): counts as long ago
        setDefault(SETTINGS_KEY_SIGN_UP_TIME, "0");
        setDefault(SETTINGS_KEY_FIRST_SIGNUP, "false");
        setDefault(SETTINGS_KEY_ENABLE_BRUTE_LOCATION, "false");
        // Stored as strings like every value here; callers parse them, and the default parses to
        // 0.
        setDefault(SETTINGS_KEY_TRUE_LATITUDE, "0");
        setDefault(SETTINGS_KEY_TRUE_LONGITUDE, "0");
        setDefault(SETTINGS_KEY_MOMENTS_COUNT_REMINDER, "true");
        setDefault(SETTINGS_KEY_PROFILE_PIC_REMINDER, "true");
        setDefault(SETTINGS_KEY_FREEWAY_INTERVAL, "300"); // seconds
        setDefault(SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL, "0");
        setDefault(SETTINGS_KEY_LAST_APP_OPEN_TIME, "0");
        setDefault(SETTINGS_KEY_ALERT, "true");
        setDefault(SETTINGS_KEY_ALERT_SOUND, "true");
        setDefault(SETTINGS_KEY_UPGRADE_VERSION, "false");
        // Time values default to 0, which compares as earlier than any positive time.
        setDefault(SETTINGS_KEY_LAST_MESSAGE_RECEIVE_TIME, "0");
        setDefault(SETTINGS_KEY_LAST_MESSAGE_CHATID, "0");
        setDefault(SETTINGS_KEY_LAST_MOMENT_LIKE_RECEIVE_TIME, "0");
        setDefault(SETTINGS_KEY_LAST_MOMENT_LIKE_MOMENTID, "0");
        setDefault(SETTINGS_KEY_LAST_MOMENT_COMMENT_RECEIVE_TIME, "0");
        setDefault(SETTINGS_KEY_LAST_MOMENT_COMMENT_MOMENTID, "0");
    }

    public static void removeAll(Context context) {
        // Clears every key and commits at once; an existing SettingsPreferences keeps the values
        // it loaded, so a new instance is needed to see the cleared state.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
