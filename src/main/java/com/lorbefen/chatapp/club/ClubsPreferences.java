/*
 * Holds the keys and allowed values for the clubs list filter. They are kept in a preference set
 * named "clubs_filter". The distance values are stored as strings, including "all".
 */
package com.lorbefen.chatapp.club;

import android.content.Context;

import com.lorbefen.chatapp.preferences.Preferences;

/** The clubs list filter. */
public class ClubsPreferences extends Preferences {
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

    public static final String FILTER_KEY_KEYWORD = "keyword";

    public ClubsPreferences(Context context) {
        // "clubs_filter" names the preference set these keys live in.
        super(context, "clubs_filter");
        // Defaults: no distance limit, sorted by distance, and an empty keyword.
        setDefault(FILTER_KEY_MAX_DISTANCE, FILTER_KEY_MAX_DISTANCE_ALL);
        setDefault(FILTER_KEY_SORT_BY, FILTER_KEY_SORT_BY_DISTANCE);
        setDefault(FILTER_KEY_KEYWORD, "");
    }
}
