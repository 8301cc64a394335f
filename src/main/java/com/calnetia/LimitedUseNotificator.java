package com.calnetia;

import android.app.*;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the user that the connection runs with limited use; a tap opens the app.
 */
public class LimitedUseNotificator {
	private static final String CHANNEL_ID = "limited_use";
	private final Context context;

	public LimitedUseNotificator(Context context) {
		this.context = context;
	}

	public void enable() {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		String title = context.getString(R.string.app_name);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
		manager.notify(1, new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_power_on)
				.setContentTitle(title)
				.setContentText(context.getString(R.string.limited_use))
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}
}
