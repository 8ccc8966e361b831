/*
 * Each nested class is a BaseFeed bound to one server action; BaseFeed puts page and pageSize into
 * a fresh map and then calls putParams, so every request carries those two first and the feed's
 * own fields after them. Because putParams runs on every getFeed call, the setters here change the
 * next request without building a new feed. None of them touches currentPage, so switching a chat
 * or filter keeps the old page number until reset() is called.
 */
package com.lorbefen.chatapp.service;

import android.content.Context;

import com.lorbefen.chatapp.club.ClubsPreferences;
import com.lorbefen.chatapp.preferences.MomentPreferences;
import com.lorbefen.chatapp.preferences.RadarPreferences;

import java.util.Map;

/** The paged lists the screens show. */
public class Feed {

    public static class ChatsFeed extends BaseFeed {
        public ChatsFeed(Context context, int pageSize) {
            super(context, "chats", pageSize);
        }

        /**
         * Nothing to add, so the request carries only page and pageSize.
         */
        @Override
        protected void putParams(Map<String, Object> params) {
        }
    }

    /**
     * The club is fixed for the feed's lifetime; another club needs a new instance.
     */
    public static class ClubChatsFeed extends BaseFeed {
        private final int clubId;

        public ClubChatsFeed(Context context, int pageSize, int clubId) {
            super(context, "club_chats", pageSize);
            this.clubId = clubId;
        }

        @Override
        protected void putParams(Map<String, Object> params) {
            params.put("clubId", clubId);
        }
    }

    /**
     * The chat id can change after construction. setChatId leaves currentPage as it is, so without
     * reset() a feed that had reached page 3 of one chat asks the next chat for page 3.
     */
    public static class MessagesFeed extends BaseFeed {
        private int chatId;

        public MessagesFeed(Context context, int pageSize, int chatId) {
            super(context, "messages", pageSize);
            this.chatId = chatId;
        }

        public void setChatId(int chatId) {
            this.chatId = chatId;
        }

        @Override
        protected void putParams(Map<String, Object> params) {
            params.put("chatId", chatId);
        }
    }

    /**
     * Like ChatsFeed, the contacts request carries only page and pageSize.
     */
    public static class ContactsFeed extends BaseFeed {
        public ContactsFeed(Context context, int pageSize) {
            super(context, "contacts", pageSize);
        }

        @Override
        protected void putParams(Map<String, Object> params) {
        }
    }

    /**
     * Adds latitude and longitude when a location other than (0, 0) is known, then the six radar
     * filters. A null preferences object sends no filters at all, and a filter whose stored value
     * is null is left out of the form by Service.post.
     */
    public static class RadarFeed extends BaseFeed {
        private RadarPreferences preferences;

        public RadarFeed(Context context, int pageSize, RadarPreferences preferences) {
            super(context, "radar", pageSize);
            this.preferences = preferences;
        }

        public void setPreferences(RadarPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        protected void putParams(Map<String, Object> params) {
            putLocation(params);
            putFilters(params, preferences,
                    RadarPreferences.FILTER_KEY_SEARCH_TYPE,
                    RadarPreferences.FILTER_KEY_GENDER,
                    RadarPreferences.FILTER_KEY_MAX_DISTANCE,
                    RadarPreferences.FILTER_KEY_KEYWORD,
                    RadarPreferences.FILTER_KEY_INTEREST,
                    RadarPreferences.FILTER_KEY_WITH_PHOTO_ONLY);
        }
    }

    /**
     * searchType is an int field, so it is 0 until setSearchType is called.
     */
    public static class ClubsFeed extends BaseFeed {
        private ClubsPreferences preferences;
        private int searchType;

        public ClubsFeed(Context context, int pageSize, ClubsPreferences preferences) {
            super(context, "clubs", pageSize);
            this.preferences = preferences;
        }

        public void setPreferences(ClubsPreferences preferences) {
            this.preferences = preferences;
        }

        /** 0 all clubs, 1 clubs I am a member of, 2 clubs I own. */
        public void setSearchType(int searchType) {
            this.searchType = searchType;
        }

        @Override
        protected void putParams(Map<String, Object> params) {
            // Unlike the filters, clubSearchType is sent on every request, including the default
            // 0.
            params.put("clubSearchType", searchType);
            putLocation(params);
            putFilters(params, preferences,
                    ClubsPreferences.FILTER_KEY_MAX_DISTANCE,
                    ClubsPreferences.FILTER_KEY_SORT_BY,
                    ClubsPreferences.FILTER_KEY_KEYWORD);
        }
    }

    /**
     * Same pattern as RadarFeed with four moment filters; setPreferences takes effect from the
     * next getFeed call.
     */
    public static class MomentsFeed extends BaseFeed {
        private MomentPreferences preferences;

        public MomentsFeed(Context context, int pageSize, MomentPreferences preferences) {
            super(context, "moments", pageSize);
            this.preferences = preferences;
        }

        public void setPreferences(MomentPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        protected void putParams(Map<String, Object> params) {
            putLocation(params);
            putFilters(params, preferences,
                    MomentPreferences.FILTER_KEY_SEARCH_TYPE,
                    MomentPreferences.FILTER_KEY_GENDER,
                    MomentPreferences.FILTER_KEY_MAX_DISTANCE,
                    MomentPreferences.FILTER_KEY_SORT_BY);
        }
    }

    public static class UserMomentsFeed extends BaseFeed {
        private final String username;

        public UserMomentsFeed(Context context, int pageSize, String username) {
            super(context, "user_moments", pageSize);
            this.username = username;
        }

        @Override
        protected void putParams(Map<String, Object> params) {
            // A null username is not sent, because Service.post skips null values; the location is
            // still added when known.
            params.put("username", username);
            putLocation(params);
        }
    }
}
