/*
 * Holds the moments filter in the SharedPreferences file moment_filter, through the Preferences
 * base class. The constants are the keys and the values each key accepts. The constructor
 * registers defaults, so a key never saved reads as all posts, both genders, no distance limit and
 * most recent first. Defaults are never written to the file; they apply only while a key has no
 * stored value.
 */
package com.lorbefen.chatapp.preferences;

import android.content.Context;

/** The moments feed filter. */
public class MomentPreferences extends Preferences {
    public static final String FILTER_KEY_SEARCH_TYPE = "search_type";
    public static final String FILTER_KEY_SEARCH_TYPE_ALL = "all";
    public static final String FILTER_KEY_SEARCH_TYPE_FRIENDS = "friends";

    public static final String FILTER_KEY_GENDER = "gender";
    public static final String FILTER_KEY_GENDER_VALUE_MALE = "m";
    public static final String FILTER_KEY_GENDER_VALUE_FEMALE = "f";
    public static final String FILTER_KEY_GENDER_VALUE_MALE_FEMALE = "all";

    // miles; "all" = no limit
    public static final String FILTER_KEY_MAX_DISTANCE = "max_distance";
    public static final String FILTER_KEY_MAX_DISTANCE_10 = "10";
    public static final String FILTER_KEY_MAX_DISTANCE_100 = "100";
    public static final String FILTER_KEY_MAX_DISTANCE_1000 = "1000";
    public static final String FILTER_KEY_MAX_DISTANCE_2500 = "2500";
    public static final String FILTER_KEY_MAX_DISTANCE_ALL = "all";

    public static final String FILTER_KEY_SORT_BY = "sort_by";
    public static final String FILTER_KEY_SORT_BY_DISTANCE = "distance";
    public static final String FILTER_KEY_SORT_BY_RECENT = "recent";

    public MomentPreferences(Context context) {
        super(context, "moment_filter");
        // Registering defaults after super has loaded stored values is fine, since getPreference
        // checks stored values before defaults.
        setDefault(FILTER_KEY_SEARCH_TYPE, FILTER_KEY_SEARCH_TYPE_ALL);
        setDefault(FILTER_KEY_GENDER, FILTER_KEY_GENDER_VALUE_MALE_FEMALE);
        setDefault(FILTER_KEY_MAX_DISTANCE, FILTER_KEY_MAX_DISTANCE_ALL);
        setDefault(FILTER_KEY_SORT_BY, FILTER_KEY_SORT_BY_RECENT);
    }
}
