/*
 * Runs NotificationService, the app's reminder, under Robolectric and reads what it posts through
 * the shadow NotificationManager. Before each run the tests mark the app closed with appClosed and
 * backdate the stored last-open time with lastOpened. They check the reminder's text, the interval
 * it stores in SettingsPreferences, its sound once the sound setting is off, and that it leaves no
 * Timer thread behind.
 */
package com.lorbefen.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorbefen.chatapp.chat.ChatDetailsActivity;
import com.lorbefen.chatapp.club.ClubDiscussionCommentsActivity;
import com.lorbefen.chatapp.club.ClubProfileActivity;
import com.lorbefen.chatapp.home.HomeActivity;
import com.lorbefen.chatapp.home.SplashScreenActivity;
import com.lorbefen.chatapp.login.LoginActivity;
import com.lorbefen.chatapp.model.User;
import com.lorbefen.chatapp.moment.UserMomentsActivity;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.utils.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * A long, so daysAgo * DAY in lastOpened is computed in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The service Intent captured from the splash screen is reused for two runs, each on a new
     * service instance.
     */
    @Test
    public void splashStartsTheReminderWhichPicksItsTextAndSpacesReminders() {
        User ann = new User();
        ann.setUsername("ann");
        ChatApp.getApp().setUser(ann);
        ChatApp.getApp().setToken("token-1");
        // Building and destroying the splash screen is enough to start NotificationService;
        // getNextStartedService returns that Intent.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().destroy();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        appClosed();

        lastOpened(6); // nothing new since: the plain reminder, then 10 days until the next
        // No flags, start id 1.
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        TestServer.waitFor(() -> "Please use ChatApp".equals(text(0)));
        assertEquals("10", new SettingsPreferences(app).getPreference(SettingsPreferences.SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL));

        // A push in the shape the cloud messaging receiver takes: title MOMENT_LIKE, sent by bob,
        // with the app's package as category.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.guiang.chatapp.indonesia")
                .putExtra("title", "MOMENT_LIKE").putExtra("from_username", "bob").putExtra("moment_id", "7");
        app.sendOrderedBroadcast(push, null);
        // Runs the ordered broadcast's receivers before the next reminder run.
        shadowOf(Looper.getMainLooper()).idle();
        // Eleven days is past the 10-day interval the first run stored.
        lastOpened(11); // a like arrived since: its reminder, then 30 days
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 2);
        TestServer.waitFor(() -> "bob has liked your moment".equals(text(7)));
        assertEquals("30", new SettingsPreferences(app).getPreference(SettingsPreferences.SETTINGS_KEY_NOTIFICATION_DAYS_INTERVAL));
    }

    /**
     * One service is started twice; between the starts the sound setting is saved as "false", and
     * notification 0 is posted again without a sound.
     */
    @Test
    public void reminderAfterSoundIsTurnedOffPlaysNone() {
        TestServer.logIn("ann", "token-1");
        appClosed();
        lastOpened(6);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        TestServer.waitFor(() -> "Please use ChatApp".equals(text(0)));
        assertNotNull(notification(0).sound);

        SettingsPreferences settings = new SettingsPreferences(app);
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_ALERT_SOUND, "false");
        settings.save();
        // Eleven days ago is past the 10-day interval the first start stores, so the second start
        // posts again.
        lastOpened(11);
        service.startCommand(0, 2);
        TestServer.waitFor(() -> notification(0).sound == null);
        service.destroy();
    }

    /**
     * The check uses <= because timers left by earlier tests in this JVM may end meanwhile.
     */
    @Test
    public void restartedOrDestroyedServiceLeavesNoTimerRunning() {
        long before = timerThreads();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        TestServer.waitFor(() -> timerThreads() <= before);
    }

    /** The app is closed (screens of earlier tests in this JVM stay registered). */
    private static void appClosed() {
        HomeActivity.setHomeActivity(null);
        LoginActivity.loginActivity = null;
        ChatDetailsActivity.setForegroundChat(null);
        UserMomentsActivity.setForegroundUserMoments(null);
        ClubDiscussionCommentsActivity.setForegroundClubDiscussionComments(null);
        ClubProfileActivity.setForegroundClubProfile(null);
    }

    /**
     * java.util.Timer names unnamed timer threads "Timer-" plus a number, so this counts such
     * threads across the whole JVM.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * Stores the time as a string of milliseconds: lastOpened(6) stores now minus 518,400,000.
     */
    private void lastOpened(int daysAgo) {
        SettingsPreferences settings = new SettingsPreferences(app);
        settings.setPreference(SettingsPreferences.SETTINGS_KEY_LAST_APP_OPEN_TIME, "" + (System.currentTimeMillis() - daysAgo * DAY));
        settings.save();
    }

    /**
     * Returns null while nothing is posted under this id, so waitFor can poll it before the
     * service posts.
     */
    private String text(int id) {
        Notification n = notification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Looked up by id, with no tag, in Robolectric's record of posted notifications.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
