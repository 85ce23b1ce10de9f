/*
 * Robolectric tests that call each plug-in's static entry points the way a Unity script would.
 * UnityPlayer.currentActivity is set to a fresh activity before every test. Shadow alarm and
 * notification managers let a test fire alarms by hand and inspect what was posted. Asynchronous
 * results are settled by idle(), which sleeps and then drains the main looper.
 */
package net.soldarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import net.soldarix.appsetidgetter.AppSetIdGetter;
import net.soldarix.consentrequester.ConsentRequester;
import net.soldarix.consentrequester.ConsentStorage;
import net.soldarix.localnotificationscheduler.LocalNotificationScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private Activity activity;
	/**
	 * These are shadows of this activity's system services. Tests read them for scheduled alarms
	 * and posted notifications.
	 */
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This is assigned before createNotificationChannel below and before every plug-in call in
		// the test bodies.
		UnityPlayer.currentActivity = activity;
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		// The notification tests below all schedule on this "news" channel.
		LocalNotificationScheduler.createNotificationChannel("news", "News", "Game news");
	}

	static void idle() throws InterruptedException {
		// The sleep gives background work time to finish and queue its result; idle() then runs
		// everything pending on the main looper.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String awaitAppSetId(AppSetIdGetter getter) throws Exception {
		// Thirty rounds wait at least three seconds in total before the ID is read.
		for (int i = 0; i < 30; i++) {
			idle(); // the App Set API answers asynchronously
		}
		return getter.getAppSetId();
	}

	@Test
	public void appSetIdComesBackAfterInitialize() throws Exception {
		AppSetIdGetter getter = new AppSetIdGetter();
		// Before initialize(), asking for the ID throws with this message.
		assertEquals("No AppSetId Found", assertThrows(Exception.class, getter::getAppSetId).getMessage());
		AppSetIdGetter.initialize();
		// 36 is the length of a hyphenated UUID string.
		assertEquals(36, awaitAppSetId(getter).length());
	}

	@Test
	public void isLocatedInEUFromNetworkSimThenTimeZoneAndLocale() {
		ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		phone.setNetworkCountryIso("de");
		assertTrue(ConsentRequester.isLocatedInEU());
		// With the CDMA phone type the network country "de" no longer counts. Under the New York
		// zone the result must then be false.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertFalse(ConsentRequester.isLocatedInEU());
		phone.setSimCountryIso("fr");
		assertTrue(ConsentRequester.isLocatedInEU());
		// The SIM now reports "us", so the true result below comes from the Berlin time zone
		// alone.
		phone.setSimCountryIso("us");
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		assertTrue(ConsentRequester.isLocatedInEU());
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// With the zone back in New York, the French locale alone must give true.
		Locale.setDefault(Locale.FRANCE);
		assertTrue(ConsentRequester.isLocatedInEU());
	}

	@Test
	public void consentDialogStoresAndSendsEachChoice() throws Exception {
		// Indexes the Unity log, which gains one message per pass, so the second pass reads entry
		// 1.
		int sent = 0;
		for (boolean consent : new boolean[] {true, false}) {
			ConsentRequester.showConsentDialog("Privacy", "May we?", "No", "Yes", "Consent", "OnConsent");
			idle();
			assertTrue(ConsentRequester.isShowingConsentDialog());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Privacy", shadowOf(dialog).getTitle());
			// The positive button must record true and the negative button false.
			dialog.getButton(consent ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(ConsentRequester.isShowingConsentDialog());
			// UnitySendMessage logs under the tag "Unity" as object.method(message).
			assertEquals("Consent.OnConsent(" + consent + ")", ShadowLog.getLogsForTag("Unity").get(sent++).msg);
			ConsentStorage stored = new ConsentStorage(activity, "ConsentFile");
			assertTrue(stored.getConsentRequested());
			assertEquals(consent, stored.getConsent());
		}
		// After the reset, the stored requested flag must read false.
		ConsentRequester.resetConsent();
		assertFalse(new ConsentStorage(activity, "ConsentFile").getConsentRequested());
	}

	@Test
	public void openWebPageStartsTheBrowser() {
		ConsentRequester.openWebPage("https://example.com/", activity.getApplicationContext());
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/", intent.getDataString());
		// Android requires this flag when an activity is started from a non-activity context such
		// as the application context passed above.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
		// Id 7 with 60 as the delay in seconds, non-recurring. The assertion expects a trigger
		// about 60 000 ms from now, within 1 s.
		LocalNotificationScheduler.scheduleNotification("news", 7, 60, "Energy full", "Come back!", false, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1e3);
		alarms.fireAlarm(alarm);
		// Firing delivers the broadcast, and idling lets Notifier post notification 7.
		idle();
		Notification posted = notifications.getNotification(7);
		assertEquals("news", posted.getChannelId());
		assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back!", posted.extras.getString(Notification.EXTRA_TEXT));

		// Recurring with 30: the repeat interval must be 30 × 60 000 = 1 800 000 ms, so the last
		// argument counts minutes.
		LocalNotificationScheduler.scheduleNotification("news", 8, 60, "Daily", "Play!", true, 30);
		assertEquals(30 * 60_000, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void timeOfDayNotificationIsDueAtTheNextHourAndMinute() {
		// Starts one minute before now, sets second 30 and moves a day ahead. At 14:05:10, for
		// example, due becomes tomorrow 14:04:30. The test thus expects a time of day already past
		// today to roll over to tomorrow.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, -1);
		due.set(Calendar.SECOND, 30);
		due.set(Calendar.MILLISECOND, 0);
		due.add(Calendar.DAY_OF_MONTH, 1);
		LocalNotificationScheduler.scheduleNotification("news", due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), "Daily", 0, "", 0, true, 0, "");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A 30 s tolerance around second 30 accepts any moment inside that minute.
		assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs(), 30e3); // within that minute
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// An epoch time in seconds, one hour ahead. With hour and minute 0 the trigger must equal
		// fireDate × 1000 within a second.
		long fireDate = System.currentTimeMillis() / 1000 + 3600;
		LocalNotificationScheduler.scheduleNotification("news", 0, 0, "Later", 0, "", (int) fireDate, false, 0, "");
		assertEquals(fireDate * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1e3);
	}

	@Test
	public void removedAndCancelledNotificationsAreNeverPosted() throws Exception {
		LocalNotificationScheduler.scheduleNotification("news", 1, 60, "One", "1", false, 0);
		LocalNotificationScheduler.scheduleNotification("news", 2, 60, "Two", "2", true, 60);
		// Removing id 1 must leave only id 2's alarm.
		LocalNotificationScheduler.removeScheduledNotification(1, activity);
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		// Only "Two" is posted, under its own id 2.
		assertEquals(1, notifications.size());
		assertEquals("Two", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
		// This must clear both the remaining recurring alarm and the posted notification.
		LocalNotificationScheduler.cancelAllNotifications();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, notifications.size());
	}
}
