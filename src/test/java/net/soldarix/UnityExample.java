/*
 * Exercises every plug-in once in a single pass and prints what comes back instead of asserting.
 * It reuses the idle and awaitAppSetId helpers from PluginsTest. The order is App Set ID, the EU
 * check, two rounds of the consent dialog, a consent reset, opening a web page, and then
 * scheduling, removing, firing and cancelling notifications.
 */
package net.soldarix;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;

import net.soldarix.appsetidgetter.AppSetIdGetter;
import net.soldarix.consentrequester.ConsentRequester;
import net.soldarix.consentrequester.ConsentStorage;
import net.soldarix.localnotificationscheduler.LocalNotificationScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

/** Does Unity's part: calls each plug-in the way a Unity script would and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		// With no @Before here, the activity is built and registered inline before the first
		// plug-in call.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		AppSetIdGetter.initialize();
		System.out.println("getAppSetId(): " + PluginsTest.awaitAppSetId(new AppSetIdGetter()));
		System.out.println("isLocatedInEU(): " + ConsentRequester.isLocatedInEU());

		// From here on, log output goes to standard output, so each UnitySendMessage line appears
		// between the printed results.
		ShadowLog.stream = System.out;
		// Positive first and negative second, so hasConsent() reads true on the first pass and
		// false on the second.
		for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
			ConsentRequester.showConsentDialog("Your data", "May we use it for ads?", "No", "Yes", "ConsentManager", "OnConsent");
			PluginsTest.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("Dialog up: " + ConsentRequester.isShowingConsentDialog() + ", " + shadowOf(dialog).getTitle() + " / "
					+ shadowOf(dialog).getMessage() + "; clicking " + dialog.getButton(button).getText());
			dialog.getButton(button).performClick();
			PluginsTest.idle();
			// Prints the plug-in's answer next to the value read back from the "ConsentFile"
			// storage.
			System.out.println("hasConsent(): " + ConsentRequester.hasConsent() + ", stored: " + new ConsentStorage(activity, "ConsentFile").getConsent());
		}
		ConsentRequester.resetConsent();
		System.out.println("After resetConsent(), hasRequestedConsent(): " + ConsentRequester.hasRequestedConsent());
		ConsentRequester.openWebPage("https://www.studio.example/privacy/", activity);
		System.out.println("openWebPage started: " + shadowOf(activity).getNextStartedActivity());

		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		// The channel is created before anything is scheduled on it.
		LocalNotificationScheduler.createNotificationChannel("rewards", "Rewards", "Daily rewards");
		LocalNotificationScheduler.scheduleNotification("rewards", 7, 60, "Energy full", "Come back and play!", false, 0);
		LocalNotificationScheduler.scheduleNotification("rewards", 8, 60, "Chest ready", "Open it now", false, 0);
		// Removing id 8 leaves only id 7's alarm, so the loop below prints just "Energy full".
		LocalNotificationScheduler.removeScheduledNotification(8, activity);
		// idle() afterwards lets Notifier post the notification before the printing loop reads the
		// manager.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		PluginsTest.idle();
		for (Notification posted : notifications.getAllNotifications()) {
			System.out.println("Posted in " + posted.getChannelId() + ": " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
		}
		// By PluginsTest's expectations, the printed first trigger is today at 9:30 if that time
		// has not yet passed, and otherwise tomorrow at 9:30, repeating daily.
		LocalNotificationScheduler.scheduleNotification("rewards", 9, 30, "Daily reward", 0, "", 0, true, 0, "");
		System.out.println("Daily at 9:30, first: " + new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
		LocalNotificationScheduler.cancelAllNotifications();
		// PluginsTest expects both counts to be 0 after cancelAllNotifications().
		System.out.println("After cancelAllNotifications(): " + alarms.getScheduledAlarms().size() + " alarms, " + notifications.size() + " shown");
	}
}
