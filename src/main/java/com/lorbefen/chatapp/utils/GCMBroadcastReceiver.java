/*
 * Receives push broadcasts whose title extra names an event kind, then either updates a matching
 * activity already in the foreground or posts a system notification that opens the right screen.
 * onReceive parses the extras and routes each kind to one helper. Each posting helper asks its
 * activity class for the foreground instance and only builds a PendingIntent and calls
 * dispatchNotification when none is showing. When the app is not running, message and moment
 * events also save their time, id and sender in SettingsPreferences, where NotificationService
 * later reads them to choose a reminder.
 */
package com.lorbefen.chatapp.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.club.ClubDiscussionCommentsActivity;
import com.lorbefen.chatapp.club.ClubProfileActivity;
import com.lorbefen.chatapp.home.ChatsFragment;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.model.Message;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.ChatsCache;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;
import com.nebhale.jsonpath.JsonPath;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Shared by all calls and set only inside dispatchNotification, so it stays null until the
	 * first alert is posted; cancelChatNotification relies on it.
	 */
	private static NotificationManager mNotificationManager;
	/**
	 * Created on the first alert and reused after that; every call sets icon, title, text, style,
	 * sound and intent again, so no per-notification content carries over.
	 */
	private static NotificationCompat.Builder mBuilder;
	
    final static String TAG = "GCMBroadcastReceiver";
    /**
     * Keys of the string extras read from the incoming intent; TITLE picks the event kind and the
     * rest carry its data.
     */
    final static String TITLE = "title";
    final static String MOMENT_ID = "moment_id";
    final static String FROM = "from_username";
    final static String MESSAGE = "message";
    final static String CHAT_ID = "chat_id";
    final static String CLUB_ID = "club_id";
    final static String TO = "to_username";
	public final static int NOTIFICATION_ID = 1;
    
    /**
     * Values of the TITLE extra, compared with equals, so an unknown title matches no branch and
     * only reaches setResultCode.
     */
    final static String TITLE_NEW_MESSAGE = "NEW_MESSAGE";
    final static String TITLE_MOMENT_LIKE = "MOMENT_LIKE";
	final static String TITLE_MOMENT_COMMENT = "MOMENT_COMMENT";
    final static String TITLE_START_TYPING = "START_TYPING";
    final static String TITLE_STOP_TYPING = "STOP_TYPING";
    final static String TITLE_NEW_CLUB_MESSAGE = "NEW_CLUB_MESSAGE";
    final static String TITLE_INVITE_CLUB_APPROVE = "INVITE_CLUB_APPROVE";
    final static String TITLE_INVITE_CLUB_REQUEST = "INVITE_CLUB_REQUEST";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG + ".onReceive", "Receiving broadcast");
		Log.v(TAG + ".onReceive", intent.getExtras().toString());
		// Extras are logged through getStringExtra, so an extra that is not a String logs as null.
		for (String key: intent.getExtras().keySet())
				Log.v(TAG + ".onReceive", key + "=" + intent.getStringExtra(key));
		// An intent without a title extra skips every branch but still gets RESULT_OK below.
		if(intent.hasExtra(TITLE)){
			String title = intent.getStringExtra(TITLE);
			if (title.equals(TITLE_START_TYPING) || title.equals(TITLE_STOP_TYPING)) {
				String from = intent.getStringExtra(FROM);
				// Integer.valueOf throws if the chat id extra is missing or not a number, which
				// ends onReceive before the result code is set.
				int chat_id = Integer.valueOf(intent.getStringExtra(CHAT_ID));
				generateTypingNotification(context, from, chat_id, title);
			} else if (title.equals(TITLE_NEW_MESSAGE)) {
				String from = intent.getStringExtra(FROM);
				// The message extra holds JSON text; wrapping it as the value of a message key
				// lets the $.message path bind that object to a Message.
				String jsonResponse = String.format("{\"message\": %s }", intent.getStringExtra(MESSAGE));
				Message message = JsonPath.compile("$.message").read(jsonResponse, Message.class);	
				String note = String.format("From %s: %s", from, message.getMessage());
				generateChatNotification(context, from, message.getChatId(), note);
				// The time, chat id and sender are saved only while the app is closed;
				// NotificationService shows an unread-message reminder only when this time is
				// later than the last app-open time.
				if (!ChatApp.isRunning()) {
					SettingsPreferences settings = new SettingsPreferences(context);
					settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MESSAGE_RECEIVE_TIME, String.valueOf(System.currentTimeMillis()));
					settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MESSAGE_CHATID, String.valueOf(message.getChatId()));
					settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MESSAGE_USERNAME, from);
					settings.save();
				}
			} else if (title.equals(TITLE_NEW_CLUB_MESSAGE)) {
				String from = intent.getStringExtra(FROM);
				String jsonResponse = String.format("{\"message\": %s }", intent.getStringExtra(MESSAGE));
				Message message = JsonPath.compile("$.message").read(jsonResponse, Message.class);	
				String note = String.format("From %s: %s", from, message.getMessage());
				// Club messages pass no sender to the helper and save nothing for the reminder
				// service.
				generateClubChatNotification(context, message.getChatId(), note);
			} else if (title.equals(TITLE_MOMENT_LIKE) || title.equals(TITLE_MOMENT_COMMENT)) {
				String from = intent.getStringExtra(FROM);
				// Skips likes and comments by the current user, so nobody is told about their own
				// action; this needs a logged-in current user.
				if (!ChatApp.getApp().getCurrentUser().getUsername().equals(from)) {
					int momentId = Integer.parseInt(intent.getStringExtra(MOMENT_ID));
					String note = null;
					if (title.equals(TITLE_MOMENT_LIKE)) {
						if (!ChatApp.isRunning()) {
							SettingsPreferences settings = new SettingsPreferences(context);
							settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_LIKE_RECEIVE_TIME, String.valueOf(System.currentTimeMillis()));
							settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_LIKE_MOMENTID, String.valueOf(momentId));
							settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_LIKE_USERNAME, from);
							settings.save();
						}
						note = String.format("%s likes your moment", from);
					} else {
						if (!ChatApp.isRunning()) {
							SettingsPreferences settings = new SettingsPreferences(context);
							settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_COMMENT_RECEIVE_TIME, String.valueOf(System.currentTimeMillis()));
							settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_COMMENT_MOMENTID, String.valueOf(momentId));
							settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_COMMENT_USERNAME, from);
							settings.save();
						}
						// The comment text is shown from the raw message extra, unlike chat
						// messages, which are parsed into a Message first.
						note = String.format("%s commented your moment: %s", from, intent.getStringExtra(MESSAGE));
					}
					generateMomentsNotification(context, momentId, note);
				}
			} else if (title.equals(TITLE_INVITE_CLUB_REQUEST) || title.equals(TITLE_INVITE_CLUB_APPROVE)) {
				int clubId = Integer.valueOf(intent.getStringExtra(CLUB_ID));
				String note = intent.getStringExtra(MESSAGE);
				generateClubInviteNotification(context, clubId, note);
			}
		}
		// Set for every broadcast that gets this far, whether or not a branch handled it.
		this.setResultCode(Activity.RESULT_OK);
	}	
	
	private static void generateTypingNotification(Context context, String from, int chat_id, String cmd){
		// Typing events only reach an open chat screen that shows the same chat id; otherwise they
		// are dropped and never become a notification.
		ChatDetailsActivity activity = ChatDetailsActivity.getForegroundChat();
        if(activity != null){
        	if (activity.getChatDetailsFragment().getChat().getChatId() == chat_id) {
        		if (cmd.equals(TITLE_START_TYPING))
        			activity.getChatDetailsFragment().receiveStartTyping(from);
        		else if (cmd.equals(TITLE_STOP_TYPING))
        			activity.getChatDetailsFragment().receiveStopTyping(from);
        	}
        }
	}
	
	private static void generateMomentsNotification(Context context, int momentId, String note) {
		// With the moments screen in front, it jumps to the moment only when that screen shows the
		// current user's own moments; another user's moments get no update and no notification.
		UserMomentsActivity activity = UserMomentsActivity.getForegroundUserMoments();
		if (activity != null) {
			if (activity.userMomentsFragment.getUsername().equals(ChatApp.getApp().getCurrentUser().getUsername())) {
    			ChatApp.getApp().storeAppOpenTime();
				activity.setMomentId(momentId);
			}			
		} else {
			Intent notificationIntent = new Intent(context, UserMomentsActivity.class);
			notificationIntent.putExtra("username", ChatApp.getApp().getCurrentUser().getUsername());
			notificationIntent.putExtra("momentId", momentId);
			notificationIntent.putExtra("gcm", true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The moment id is both request code and notification id, so different moments get
			// separate entries; with flags 0 an existing PendingIntent for the same id keeps its
			// old extras. A chat and a moment with equal numbers share one notification id, so the
			// later one replaces the earlier.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, momentId, notificationIntent, 0);
        	dispatchNotification(context, note, momentId, pendingIntent);
		}
	}
	
	private static void generateChatNotification(Context context, String from, int chat_id, String note){
		ChatDetailsActivity activity = ChatDetailsActivity.getForegroundChat();
        if(activity != null){
        	// An open chat screen for another chat gets nothing, and no notification is posted
        	// either.
        	if (activity.getChatDetailsFragment().getChat().getChatId() == chat_id) {
        		ChatApp.getApp().storeAppOpenTime();
        		activity.getChatDetailsFragment().receiveMessage(from);
        	}
        } else {
        	// The cached chat list gives the opened screen its stored chat details; a chat not in
        	// the cache becomes a bare Chat carrying only its id.
        	ChatsCache chatsCache = new ChatsCache(context, "chats.json");
        	chatsCache.load();
        	Chat c = chatsCache.getCacheChats().findChat(chat_id);
        	if (c == null) {
        		c = new Chat();
        		c.setChatId(chat_id);
        	}
			Intent notificationIntent = new Intent(context, ChatDetailsActivity.class);
			// The chat travels to the activity as Gson JSON under the chat key.
			notificationIntent.putExtra("chat", new Gson().toJson(c));
			notificationIntent.putExtra("gcm", true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, chat_id, notificationIntent, 0);
        	dispatchNotification(context, note, chat_id, pendingIntent);
        }

		// Runs after both branches, so a visible chat list gets getChats(true) even when the
		// message went to an open chat screen.
		ChatsFragment chats = ChatsFragment.getActiveChatsFragment();
		if (chats != null) {
			chats.getChats(true);
		} 
	}
	
	private static void generateClubChatNotification(Context context, int chat_id, String note){
		ClubDiscussionCommentsActivity activity = ClubDiscussionCommentsActivity.getForegroundClubDiscussionComments();
        if(activity != null){
        	if (activity.getClubDiscussionCommentsFragment().getChat().getChatId() == chat_id) {
        		ChatApp.getApp().storeAppOpenTime();
        		activity.getClubDiscussionCommentsFragment().getMessages(true);
        	}
        } else {
        	// Same flow as direct chats, but the club cache file is read and no chat list is
        	// refreshed afterwards.
        	ChatsCache chatsCache = new ChatsCache(context, "club_chats.json");
        	chatsCache.load();
        	Chat c = chatsCache.getCacheChats().findChat(chat_id);
        	if (c == null) {
        		c = new Chat();
        		c.setChatId(chat_id);
        	}
			Intent notificationIntent = new Intent(context, ClubDiscussionCommentsActivity.class);
			notificationIntent.putExtra("chat", new Gson().toJson(c));
			notificationIntent.putExtra("gcm", true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, chat_id, notificationIntent, 0);
        	dispatchNotification(context, note, chat_id, pendingIntent);
        }
	}
	
	public static void generateClubInviteNotification(Context context, int clubId, String note) {
		ClubProfileActivity activity = ClubProfileActivity.getForegroundClubProfile();
        if(activity != null){
        	// Only a profile showing this club id is refreshed; another club's profile gets no
        	// update and no notification.
        	if (activity.getClubProfileFragment().getClub().getId() == clubId) {
        		ChatApp.getApp().storeAppOpenTime();
        		activity.getClubProfileFragment().refreshClub(clubId);
        	}
        } else {
			Intent notificationIntent = new Intent(context, ClubProfileActivity.class);
			notificationIntent.putExtra("clubId", clubId);
			notificationIntent.putExtra("gcm", true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, clubId, notificationIntent, 0);
        	dispatchNotification(context, note, clubId, pendingIntent);
        }
	}
	
	public static void dispatchNotification(Context context, String note, int id, PendingIntent pendingIntent) {
		SettingsPreferences settings = new SettingsPreferences(context);
		// Boolean.parseBoolean gives false for null or any text other than true (ignoring case),
		// so an unset alert setting means nothing is posted.
		boolean enableAlert = Boolean.parseBoolean(settings.getPreference(SettingsPreferences.SETTINGS_KEY_ALERT));
		boolean enableSound = Boolean.parseBoolean(settings.getPreference(SettingsPreferences.SETTINGS_KEY_ALERT_SOUND));
        if (enableAlert) {
			int n = ChatApp.getApp().getAppnotificationIconResID();
			if (mBuilder == null) 
				mBuilder = new NotificationCompat.Builder(context);
			// Fetched on each alert and kept in the static field so cancelChatNotification can
			// reach it later.
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder.setSmallIcon(n);
			mBuilder.setContentTitle(context.getString(R.string.appname_chatapp));
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
			mBuilder.setContentText(note);
			if (enableSound) {
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(soundUri);
			} else {
				mBuilder.setSound(null);
			}
			mBuilder.setContentIntent(pendingIntent);
			// The notification is removed once the user taps it.
			mBuilder.setAutoCancel(true);
			// Posting with an id already shown replaces it, so a second message in chat 12 updates
			// the one notification for chat 12.
			mNotificationManager.notify(id, mBuilder.build());
        }
	}
	
	public static void cancelChatNotification(int chat_id) {
		// Cancels by the id used when posting, which for chats is the chat id; before any alert is
		// posted this does nothing.
		if (mNotificationManager != null) 
			mNotificationManager.cancel(chat_id);
	}
}
