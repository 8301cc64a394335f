/*
 * Home-screen widget that shows the VPN state and lets the user toggle the connection or open the
 * country picker. Broadcasts arrive in onReceive. A toggle tap reads the credentials stored in the
 * "vpn_credentials" preferences and then connects or disconnects. A VPN status broadcast redraws
 * every instance of the widget through onUpdate and setUpViews. The status shown combines the
 * VpnManager's current status with the last state it reported to onStateChange, and until a
 * localized country is stored in those preferences the widget shows only a placeholder.
 */
package com.calnetia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.yandex.metrica.YandexMetrica;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Implementation of App Widget functionality.
 */
public class VPNWidget extends AppWidgetProvider implements VpnManager.VpnStateListener {

	/**
	 * Custom action set on the toggle button's broadcast; onReceive handles a tap only when the
	 * intent carries it.
	 */
	private static final String TOGGLE_VPN_ACTION = "ru.kabanchik.startVPNAction";
	/**
	 * Created on first use in updateAppWidget or onReceive, with this widget as listener, because
	 * setUpViews reads its status.
	 */
	private VpnManager vpnManager;
	/**
	 * Last state reported by VpnManager; null until the first report, and passed with the current
	 * status to Utils.convertStatus.
	 */
	private VpnStatus.ConnectionStatus lastStatus;

	/**
	 * Builds the views for one widget id and pushes them; the manager is created first because
	 * setUpViews calls vpnManager.getStatus.
	 */
	void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
	                     int appWidgetId) {
		if (vpnManager == null)
			vpnManager = new VpnManager(context, this);
		RemoteViews views = setUpViews(context, appWidgetId);
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {
		// Runs when the first instance is placed; a reporting failure is swallowed in logEvent.
		logEvent("Widget Enabled");
	}

	@Override
	public void onDisabled(Context context) {
		// Enter relevant functionality for when the last widget is disabled
	}

	/**
	 * Handles the toggle action and VPN status broadcasts, then lets the base class dispatch the
	 * standard widget broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(TOGGLE_VPN_ACTION)) {
			String username = getUsername(context);
			String password = getPassword(context);
			String country = getCountry(context);
			// A tap does nothing unless username, password and country are all stored, for example
			// after onLogout has cleared the preferences.
			if (username != null && password != null && country != null) {
				if (vpnManager == null)
					vpnManager = new VpnManager(context, this);
				if (vpnManager.isConnected()) {
					// peekService returns a binder only when the service is already bound, and it
					// does not start the service; when a binder exists, the VPN is stopped through
					// its management interface.
					OpenVPNService.LocalBinder service = (OpenVPNService.LocalBinder) peekService(context, new Intent(context, OpenVPNService.class));
					// With nothing to peek at, the manager stops it
					if (service != null)
						service.getService().getManagement().stopVPN(false);
					else
						vpnManager.disconnect();
				} else {
					// Uses the username, password and country the app last saved.
					vpnManager.prepare();
					vpnManager.connect(username, password, country);
					logEvent("VPN Connect Via Widget");
				}
			}
		}
		// Status broadcasts redraw every placed instance, found by this provider's component name.
		if (action != null && action.equals("de.blinkt.openvpn.VPN_STATUS")) {
			ComponentName thisWidget = new ComponentName(context, VPNWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
		// Still called so the base class can route update, enable and disable broadcasts to the
		// callbacks above.
		super.onReceive(context, intent);
	}

	@Override
	public void onStateChange(VpnStatus.ConnectionStatus status, String message) {
		// Only stored here; the next status broadcast redraws the widget with it.
		lastStatus = status;
	}

	/**
	 * Returns the content layout when a localized country is stored, otherwise a placeholder that
	 * opens MainActivity.
	 */
	private RemoteViews setUpViews(Context context, int appWidgetId) {
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);

		String country = getLocalizedCountry(context);
		if (country != null) {
			int iconRes;
			int color;
			String statusText;
			// Any string other than CONNECTED or CONNECTING falls to the default branch and gets
			// the disconnected icon, colour and text.
			String status = Utils.convertStatus(vpnManager.getStatus(), lastStatus);
			switch (status) {
				case "CONNECTED":
					iconRes = R.drawable.ic_power_on;
					color = Color.parseColor("#67DEAB");
					statusText = context.getString(R.string.vpn_connected);
					break;
				case "CONNECTING":
					iconRes = R.drawable.ic_power_pending;
					color = Color.parseColor("#B4B4B4");
					statusText = context.getString(R.string.connecting);
					break;
				default:
					iconRes = R.drawable.ic_power_off;
					color = Color.parseColor("#F0734A");
					statusText = context.getString(R.string.vpn_disconnected);
					break;
			}
			Intent activate = new Intent(context, VPNWidget.class);
			// While connecting, the intent carries no action, so a tap reaches onReceive but
			// matches neither branch and is ignored.
			if (!status.equals("CONNECTING"))
				activate.setAction(TOGGLE_VPN_ACTION);

			// Using the widget id as the request code keeps each instance's toggle intent apart
			// from the others'.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, activate, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setTextViewText(R.id.widget_status, statusText);
			views.setTextColor(R.id.widget_status, color);
			views.setTextViewText(R.id.widget_country, country);


			views.setImageViewResource(R.id.widget_toggle_btn, iconRes);
			views.setImageViewResource(R.id.widget_change_server_btn, R.drawable.globe);

			views.setViewVisibility(R.id.widget_placeholder, View.GONE);
			views.setViewVisibility(R.id.widget_content, View.VISIBLE);

			views.setOnClickPendingIntent(R.id.widget_toggle_btn, actionPendingIntent);

			Intent switchServerIntent = new Intent("android.intent.action.VIEW");
			switchServerIntent.setData(Uri.parse("kabanchik://SwitchCountry"));
			switchServerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The request code is 13 times the widget id, so widget 4 uses 4 for its toggle and 52
			// here; the chooser fires a VIEW intent on the app's SwitchCountry link and reuses the
			// activity if it is already on top.
			PendingIntent chooseCountry = PendingIntent.getActivity(context, 13 * appWidgetId, switchServerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_change_server_group, chooseCountry);
			views.setOnClickPendingIntent(R.id.widget_change_server_btn, chooseCountry);
		} else {
			// Shown before any localized country is stored, for example before the first configure
			// or connect, or after logout.
			Intent init = new Intent(context, MainActivity.class);
			PendingIntent startApp = PendingIntent.getActivity(context, appWidgetId, init, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE);
			views.setViewVisibility(R.id.widget_content, View.GONE);
			views.setOnClickPendingIntent(R.id.widget_placeholder, startApp);
		}
		return views;
	}

	/**
	 * Each of these readers returns one key from the shared preferences file, or null when that
	 * key is unset.
	 */
	private String getUsername(Context context) {
		SharedPreferences sp = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
		return sp.getString("username", null);
	}

	private String getPassword(Context context) {
		SharedPreferences sp = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
		return sp.getString("password", null);
	}

	private String getCountry(Context context) {
		SharedPreferences sp = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
		return sp.getString("country", null);
	}

	/**
	 * Written by VpnModule alongside the country; whether it is present decides which layout
	 * setUpViews shows.
	 */
	private String getLocalizedCountry(Context context) {
		SharedPreferences sp = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
		return sp.getString("localizedCountry", null);
	}

	private void logEvent(String eventName) {
		// Any exception from the analytics call is dropped, so a reporting failure cannot break
		// the widget.
		try {
			YandexMetrica.reportEvent(eventName);
		} catch (Exception ignored) {

		}
	}
}
