/*
 * Posts the app's single limited-use notice: enable makes sure a default-importance channel
 * exists, then shows a notification titled with the app name and carrying the limited-use text. It
 * keeps no state besides the context, so it can be called at any time.
 */
package com.calnetia;

import android.app.*;
import android.content.Context;

/**
 * Tells the user that the connection runs with limited use.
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
		// The id is fixed at 1, so calling enable again replaces the notice that is showing rather
		// than adding a second one.
		manager.notify(1, new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_power_on)
				.setContentTitle(title)
				.setContentText(context.getString(R.string.limited_use))
				.build());
	}
}
