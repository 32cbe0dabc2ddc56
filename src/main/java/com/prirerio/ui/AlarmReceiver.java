/*
 * Handles the broadcast that AlarmList schedules and reads the number, name and sound flag it
 * stored as extras. It posts a notification whose tap starts GcallMain with the number in the
 * SAVE_PHONE_NUMBER extra, clearing any activities above it. The sound flag picks one of two
 * notification channels on Android O and later, or the default sound on earlier versions.
 */
package com.prirerio.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prirerio.GcallMain;
import com.prirerio.R;
import com.prirerio.utils.AppPrefs;
import com.prirerio.utils.Log;

/**
 * A call alarm went off: tells whom to call; its notification opens the app with the number in the
 * dialer.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(AppPrefs.ALARM_PHONE_NUMBER);
		String name = intent.getStringExtra(AppPrefs.ALARM_TO_NAME);
		boolean sound = intent.getBooleanExtra(AppPrefs.ALARM_SOUND, false);
		Log.d(THIS_FILE, "ALARM : " + number);

		Intent open = new Intent(context, GcallMain.class);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		open.putExtra(AppPrefs.SAVE_PHONE_NUMBER, number);
		// The number's hashCode is both the request code and the notification id. A second alarm
		// for the same number replaces the earlier notification, while other numbers get their
		// own.
		PendingIntent pi = PendingIntent.getActivity(context, number.hashCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = sound ? "alarm_sound" : "alarm_silent";
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Sound and silent alarms use two fixed channel ids. A channel's sound cannot be
			// changed after it is created, so each kind needs its own channel.
			NotificationChannel nc = new NotificationChannel(channel,
					context.getString(R.string.alarm), NotificationManager.IMPORTANCE_DEFAULT);
			if (!sound)
				nc.setSound(null, null);
			nm.createNotificationChannel(nc);
			builder = new Notification.Builder(context, channel);
		} else {
			builder = new Notification.Builder(context);
			if (sound)
				builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.alarm))
				.setContentText(context.getString(R.string.alarm_notify, name, number))
				.setContentIntent(pi)
				.setAutoCancel(true);
		nm.notify(number.hashCode(), builder.build());
	}
}
