/*
 * Runs a background timer that, while the app is closed, posts at most one reminder per check,
 * choosing unread messages, a moment like, a moment comment or a general prompt from the times
 * GCMBroadcastReceiver saved in SettingsPreferences. Each start of the service calls startTimer,
 * whose task checks at once and then every TIMER_INTERVAL until onDestroy cancels it.
 * canDisplayNotification gates each reminder by the time since the last app open and lengthens the
 * gap it stores. dispatchNotification posts through a builder and manager kept in static fields.
 */
package com.lorbefen.chatapp.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.home.SplashScreenActivity;
import com.lorbefen.chatapp.model.Chat;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.ChatsCache;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	/**
	 * Milliseconds between checks; 86,400,000 fits in an int.
	 */
	private final int TIMER_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours
	private static NotificationManager mNotificationManager;
	private static NotificationCompat.Builder mBuilder;
	/**
	 * Replaced on each startTimer, so only the latest timer keeps running.
	 */
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Each start of the service replaces the timer, so the check runs again at once.
		startTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timer.cancel stops future checks but does not interrupt a check already running.
		if (timer != null) timer.cancel();
	}

	public void startTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				SettingsPreferences settings = new SettingsPreferences(
						NotificationService.this);
				// Long.valueOf throws if the stored open time is missing or not a number; an
				// exception escaping a TimerTask ends the Timer thread, so no later check runs
				// until the next startTimer.
				long lastAppStartInMilis = Long.valueOf(settings
						.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_APP_OPEN_TIME));
				// With a zero open time or a running app, the else branch stores the current time
				// as the open time, so later checks measure from now.
				if (lastAppStartInMilis != 0 && !ChatApp.isRunning()) {
					long currentTimeInMilis = System.currentTimeMillis();
					// For example, an app last opened 12 days ago gives a diff of about
					// 1,036,800,000 ms, which canDisplayNotification compares with the stored day
					// interval.
					long diff = currentTimeInMilis - lastAppStartInMilis;
					if (canDisplayNotification(diff)) {
						// A non-empty token leads to the personalised reminders; a null or empty
						// token falls through to the generic prompt.
						if (ChatApp.getApp().getToken() != null && !ChatApp
								.getApp().getToken().isEmpty()) {
							
							// Only events saved after the last app open count, checked in order
							// message, like, comment, so only the first newer one is shown; each
							// stored time must parse as a long or this throws.
							if (Long.valueOf(settings
									.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MESSAGE_RECEIVE_TIME)) > lastAppStartInMilis) {
								int chat_id = Integer.valueOf(settings
										.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MESSAGE_CHATID));
								String from = settings
										.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MESSAGE_USERNAME);
								String note = String.format("You have unread messages on ChatApp from %s", 
										from);

								ChatsCache chatsCache = new ChatsCache(
										NotificationService.this,
										"chats.json");
								chatsCache.load();
								Chat c = chatsCache.getCacheChats().findChat(
										chat_id);
								if (c == null) {
									c = new Chat();
									c.setChatId(chat_id);
								}

								Intent notificationIntent = new Intent(
										NotificationService.this,
										ChatDetailsActivity.class);
								notificationIntent.putExtra("chat",
										new Gson().toJson(c));
								notificationIntent.putExtra("gcm", true);
								notificationIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pendingIntent = PendingIntent
										.getActivity(NotificationService.this,
												chat_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								dispatchNotification(
										NotificationService.this, note,
										chat_id, pendingIntent);
							} else if (Long.valueOf(settings
									.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_LIKE_RECEIVE_TIME)) > lastAppStartInMilis) {
								int moment_id = Integer.valueOf(settings
										.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_LIKE_MOMENTID));
								String from = settings
										.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_LIKE_USERNAME);
								String note = String.format(
										"%s has liked your moment", 
										from);

								Intent notificationIntent = new Intent(
										NotificationService.this,
										UserMomentsActivity.class);
								// The moments screen opens on the current user's own moments, so a
								// current user must be set.
								notificationIntent.putExtra("username", ChatApp.getApp().getCurrentUser().getUsername());
								notificationIntent.putExtra("momentId", moment_id);
								notificationIntent.putExtra("gcm", true);
								notificationIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pendingIntent = PendingIntent
										.getActivity(NotificationService.this,
												moment_id, notificationIntent, 0);
								dispatchNotification(
										NotificationService.this, note,
										moment_id, pendingIntent);
							} else if (Long.valueOf(settings
									.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_COMMENT_RECEIVE_TIME)) > lastAppStartInMilis) {
								int moment_id = Integer.valueOf(settings
										.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_COMMENT_MOMENTID));
								String from = settings
										.getPreference(SettingsPreferences.SETTINGS_KEY_LAST_MOMENT_COMMENT_USERNAME);
								String note = String.format(
										"%s has commented on your moment", 
										from);

								Intent notificationIntent = new Intent(
										NotificationService.this,
										UserMomentsActivity.class);
								notificationIntent.putExtra("username", ChatApp.getApp().getCurrentUser().getUsername());
								notificationIntent.putExtra("momentId", moment_id);
								notificationIntent.putExtra("gcm", true);
								notificationIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pendingIntent = PendingIntent
										.getActivity(NotificationService.this,
												moment_id, notificationIntent, 0);
								dispatchNotification(
										NotificationService.this, note,
										moment_id, pendingIntent);
							} else { // just open the app, as the user hasn't logged out
								// No newer event was saved, so the reminder just opens the splash
								// screen.
								Intent notificationIntent = new Intent(
										NotificationService.this,
										SplashScreenActivity.class);
								notificationIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pendingIntent = PendingIntent
										.getActivity(NotificationService.this,
												0, notificationIntent, 0);
								dispatchNotification(
										NotificationService.this, "Please use ChatApp", 0, pendingIntent);
							}
						} else { // just open the app, as the user has logged out
							Intent notificationIntent = new Intent(
									NotificationService.this,
									SplashScreenActivity.class);
							notificationIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							PendingIntent pendingIntent = PendingIntent
									.getActivity(NotificationService.this, 0,
											notificationIntent, 0);
							String msg = null;
							// nextInt(2) returns 0 or 1, giving each of the two texts an even
							// chance.
							Random r = new Random();
							if (r.nextInt(2) == 0)
								msg = "Check out new users in the Radar";
							else
								msg = "Check out new moments on ChatApp around your area";
							dispatchNotification(
								NotificationService.this, msg, 0, pendingIntent);
						}
					}
				} else {
					settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_APP_OPEN_TIME, 
							String.valueOf(System.currentTimeMillis()));
					settings.save();
				}
			}
		};
		// Cancelling first keeps repeated starts from leaving two timers running.
		if (timer != null) timer.cancel();
		timer = new Timer();
		// A delay of 0 runs the first check right away, then repeats every TIMER_INTERVAL.
		timer.schedule(task, 0, TIMER_INTERVAL);
	}

	public void dispatchNotification(Context context, String note, int id,
			PendingIntent pendingIntent) {
		SettingsPreferences settings = new SettingsPreferences(context);
		// Boolean.parseBoolean treats an unset or unreadable alert setting as false, so nothing is
		// posted.
		boolean enableAlert = Boolean.parseBoolean(settings
				.getPreference(SettingsPreferences.SETTINGS_KEY_ALERT));
		boolean enableSound = Boolean.parseBoolean(settings
				.getPreference(SettingsPreferences.SETTINGS_KEY_ALERT_SOUND));
		if (enableAlert) {
			int n = ChatApp.getApp().getAppnotificationIconResID();

			if (mBuilder == null)
				mBuilder = new NotificationCompat.Builder(context);
			// Stored in the static field on each alert, shared by all instances of the service.
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder.setSmallIcon(n);
			mBuilder.setContentTitle(context.getString(R.string.appname_chatapp));
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
			mBuilder.setContentText(note);
			if (enableSound) {
				Uri soundUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(soundUri);
			} else {
				mBuilder.setSound(null);
			}
			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setAutoCancel(true);
			// Reusing an id replaces the notification shown under it; the generic prompts both use
			// 0.
			mNotificationManager.notify(id, mBuilder.build());
		}
	}
	
	// Grows the stored interval each time a reminder may be shown
	public boolean canDisplayNotification(long diff) {
		// A stored 0 counts as 5 days. Example: interval 5 and diff 6 days gives true and stores
		// 10; the next reminder needs more than 10 days and stores 30, then 60, 120 and so on.
		SettingsPreferences settings = new SettingsPreferences(NotificationService.this);
		// Integer.valueOf throws if the stored interval is missing or not a number.
		int notificationDaysInterval = Integer.valueOf(settings.getPreference(SettingsPreferences.SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL));
		if (notificationDaysInterval == 0)
			notificationDaysInterval = 5;
		// The 1000L makes the product a long, so 30 days gives 2,592,000,000 ms instead of
		// overflowing int.
		long intervalInMilis = notificationDaysInterval * 1000L * 60 * 60 * 24; 
		if (diff > intervalInMilis) {
			if (notificationDaysInterval == 0)
				notificationDaysInterval = 10;
			else if (notificationDaysInterval == 10)
				notificationDaysInterval = 30;
			else
				notificationDaysInterval *= 2;
			// The new interval is saved only when this returns true, so the gap grows once per
			// allowed reminder.
			settings.setPreference(SettingsPreferences.SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL, 
					String.valueOf(notificationDaysInterval));
			settings.save();
			return true;
		}
		return false;
	}
}
