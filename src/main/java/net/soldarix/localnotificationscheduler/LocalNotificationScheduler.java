/*
 * Schedules local notifications as AlarmManager broadcasts to Notifier, each keyed by an int id
 * that is also recorded in a lazily created LocalNotificationStorage. The id doubles as the
 * PendingIntent request code, so cancelling rebuilds the same PendingIntent to match the alarm.
 * cancelAllNotifications walks the stored ids. Notification channels are created, updated or
 * deleted only on Android O and later.
 */
package net.soldarix.localnotificationscheduler;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.soldarix.consentrequester.Utils;

import java.util.Calendar;

public class LocalNotificationScheduler {
	
	private static final String LOCAL_NOTIFICATION_FILE_NAME = "LocalNotificationFile";
	
	private static LocalNotificationStorage _localNotificationStorage = null;
	
	public static void createNotificationChannel(String channelID, String userVisibleName, String description) {
	    
	    // Channels exist only from API 26, so older versions return without doing anything.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	        // Feature not supported. Don't crash!
	        return;
	    }
	    
        NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = manager.getNotificationChannel(channelID);
        
        // An existing channel is reused, so createNotificationChannel updates its name and
        // description instead of adding a second channel.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelID, userVisibleName, NotificationManager.IMPORTANCE_DEFAULT);
        }
        
        notificationChannel.setDescription(description);
        notificationChannel.setName(userVisibleName);
        manager.createNotificationChannel(notificationChannel);
	}
	
	public static void deleteNotificationChannel(String channelID) {
        
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          // Feature not supported. Don't crash!
          return;
      }
      
      ((NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channelID);
    }
	
	/**
	 * Turns a fire date in seconds since 1970 into a delay, then schedules it with a new id, an
	 * empty message and a 1440-minute repeat interval. A past or zero date falls back to the next
	 * hour:minute. For example, at 14:30 with 9:00, today's slot has passed, so tomorrow at 09:00
	 * is used, a delay of 66600 seconds.
	 */
	public static void scheduleNotification(String identifier, int hour, int minute, String title, int badge, String sound, int fireDateIntervalSince1970, boolean recursive, int recursiveType, String category)
	{
		long now = System.currentTimeMillis();
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(fireDateIntervalSince1970 * 1000L);
		if (due.getTimeInMillis() <= now) {
			due.setTimeInMillis(now);
			due.set(Calendar.HOUR_OF_DAY, hour);
			due.set(Calendar.MINUTE, minute);
			due.set(Calendar.SECOND, 0);
			if (due.getTimeInMillis() <= now) {
				due.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		scheduleNotification(identifier, createID(), (int) ((due.getTimeInMillis() - now) / 1000), title, "", recursive, 24 * 60);
	}
	
	public static void scheduleNotification(String identifier, int id, int delay, String title, String message, boolean recursive, int intervalInMinutes) {
		Log.e("yynl", "LocalNotificationScheduler scheduleNotification");
		Context context = getApplicationContext();
		// The id is recorded before the alarm is set, so cancelAllNotifications can find it later.
		getLocalNotificationStorage(context).addNotification(id, identifier, title, message, recursive);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long triggerAtMillis = System.currentTimeMillis() + delay * 1000L;
		if (recursive) {
			// Repeats every intervalInMinutes, so 1440 gives 86400000 ms; the L keeps the product
			// in long arithmetic.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalInMinutes * 60 * 1000L, getPendingIntent(id));
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, getPendingIntent(id));
		}
	}
	
	public static void cancelAllNotifications() {
		Log.e("yynl", "LocalNotificationScheduler cancelAllNotifications");
		Context context = getApplicationContext();
		// Cancels each stored alarm and drops its id, then clears any notifications already shown.
		for (int id : getLocalNotificationStorage(context).getIds()) {
			removeScheduledNotification(id, context);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
	
	public static void removeScheduledNotification(int id, Context context) {
		Log.e("yynl", "LocalNotificationScheduler removeScheduledNotification");
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(id));
		getLocalNotificationStorage(context).removeNotification(id);
    }
	
	/**
	 * A PendingIntent with an equal request code and target component matches an existing one,
	 * since extras are ignored in that match. This lets cancel find the alarm set for the same id.
	 */
	private static PendingIntent getPendingIntent(int id) {
		Context context = UnityPlayer.currentActivity;
		
		Intent alarmIntent = new Intent(context, Notifier.class);
		alarmIntent.putExtra(Notifier.NOTIFICATION_ID, id);
		return PendingIntent.getBroadcast(context, id, alarmIntent, 0);
	}
	
	private static Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
	
	private static int createID() {
		// Takes the low 32 bits of the millisecond clock and makes them non-negative, so calls in
		// the same millisecond get the same id.
		return Math.abs( (int)System.currentTimeMillis() );
	}
	
    static LocalNotificationStorage getLocalNotificationStorage(Context context) {
		// Locked on the class so concurrent first calls create only one storage; the context is
		// used only by that first creation.
		synchronized(LocalNotificationScheduler.class) {
			if(_localNotificationStorage == null) {
				_localNotificationStorage = new LocalNotificationStorage(LOCAL_NOTIFICATION_FILE_NAME, context);
				Utils.DebugLog("Creating LocalNotificationStorage instance");
			}
			
			return _localNotificationStorage;
		}
	}
}
