// Stand-in for the OpenVPN library's service: no tunnel opens here, so it reports what a server
// would answer, refusing an empty username or password.
package de.blinkt.openvpn.core;

import static de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.*;

import android.content.Intent;
import android.net.VpnService;
import android.os.*;
import android.text.TextUtils;

public class OpenVPNService extends VpnService {
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds for any intent, while the library binds only its START_SERVICE action.
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String country = intent.getStringExtra("country");
		report(LEVEL_START, country);
		if (TextUtils.isEmpty(intent.getStringExtra("username")) || TextUtils.isEmpty(intent.getStringExtra("password"))) {
			report(LEVEL_AUTH_FAILED, "AUTH_FAILED");
			getManagement().stopVPN(false);
		} else
			report(LEVEL_CONNECTED, country);
		return START_NOT_STICKY;
	}

	public OpenVPNManagement getManagement() {
		// Ignores replaceConnection: every stop reports NOTCONNECTED and stops the service.
		return replaceConnection -> {
			report(LEVEL_NOTCONNECTED, "");
			stopSelf();
		};
	}

	private void report(VpnStatus.ConnectionStatus level, String message) {
		VpnStatus.updateState(level, message);
		sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS").setPackage(getPackageName()));
	}
}
