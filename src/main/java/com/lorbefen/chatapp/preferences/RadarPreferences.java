/*
 * Holds the radar filter for nearby users in the SharedPreferences file radar_filter, via the
 * Preferences base class. The constants are the keys and their accepted values. Defaults make an
 * unsaved filter search by distance, with both genders, no distance limit, an empty keyword and
 * interest, and photos not required. Every value is a string, so the photo flag is compared with
 * "true" rather than read as a boolean.
 */
package com.lorbefen.chatapp.preferences;

import android.content.Context;

/** The radar (nearby users) filter. */
public class RadarPreferences extends Preferences {
    public static final String FILTER_KEY_SEARCH_TYPE = "search_type";
    public static final String FILTER_KEY_SEARCH_TYPE_DISTANCE = "distance";
    public static final String FILTER_KEY_SEARCH_TYPE_RECENT = "recent";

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

    public static final String FILTER_KEY_KEYWORD = "keyword";
    public static final String FILTER_KEY_INTEREST = "interest";
    // "true" / "false"
    public static final String FILTER_KEY_WITH_PHOTO_ONLY = "with_photo_only";

    public RadarPreferences(Context context) {
        super(context, "radar_filter");
        setDefault(FILTER_KEY_SEARCH_TYPE, FILTER_KEY_SEARCH_TYPE_DISTANCE);
        setDefault(FILTER_KEY_GENDER, FILTER_KEY_GENDER_VALUE_MALE_FEMALE);
        setDefault(FILTER_KEY_MAX_DISTANCE, FILTER_KEY_MAX_DISTANCE_ALL);
        // An empty default rather than none means getPreference never yields null here, even after
        // setPreference(key, null) removes the stored value.
        setDefault(FILTER_KEY_KEYWORD, "");
        setDefault(FILTER_KEY_INTEREST, "");
        setDefault(FILTER_KEY_WITH_PHOTO_ONLY, "false");
    }
}
