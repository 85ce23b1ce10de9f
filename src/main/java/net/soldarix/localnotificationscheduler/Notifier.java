/*
 * Handles the alarm broadcast for a scheduled notification. It reads the stored fields using the
 * id carried in the intent and posts them through NotificationManager under that same id.
 * Non-recurring entries are then deleted from storage, while recurring ones stay for later alarms.
 */
package net.soldarix.localnotificationscheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Notifier extends BroadcastReceiver {
	static final String NOTIFICATION_ID = "NotificationID";

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the extra is absent, the id defaults to 0.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		LocalNotificationStorage storage = LocalNotificationScheduler.getLocalNotificationStorage(context);
		String identifier = storage.getIdentifier(id);
		// Nothing is posted when storage has no entry for this id.
		if (identifier == null) {
			return;
		}

		// From API 26 a builder takes a channel id, and the stored identifier is used as that
		// channel. The tests check for this with "news".
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, identifier) : new Notification.Builder(context);
		Notification notification = builder.setContentTitle(storage.getTitle(id)).setContentText(storage.getMessage(id))
				.setSmallIcon(context.getApplicationInfo().icon).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);

		if (!storage.isRecursive(id)) {
			storage.removeNotification(id);
		}
	}
}
